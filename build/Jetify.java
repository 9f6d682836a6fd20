import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;

/**
 * Rewrites the support-library names in an AAR built before AndroidX (spectrum,
 * pagerslidingtabstrip) to their AndroidX names, as an Android build's jetifier does.
 * Usage: java -cp <jetifier-processor class path> build/Jetify.java <aar>...
 */
public class Jetify {
    public static void main(String[] args) throws Exception {
        Processor processor = Processor.Companion.createProcessor3(ConfigParser.INSTANCE.loadDefaultConfig(),
                false, false, false, false, false, null);
        for (String arg : args) {
            File input = new File(arg);
            File output = new File(arg + ".jetified");
            processor.transform2(Collections.singleton(new FileMapping(input, output)), true, false);
            Files.move(output.toPath(), input.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
