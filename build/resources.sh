#!/bin/bash
# Unpacks the AARs that Maven copied to <target>/aars, puts their classes on the class paths
# (androidx.test's on the tests'), and compiles src/main/res with the AARs' res/ folders through
# Debian's aapt into the R classes and the resource package that Robolectric loads.
# Usage: resources.sh <target directory>
set -euo pipefail
T="$1"
BASE="$(cd "$(dirname "$0")/.." && pwd)"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"

# AARs built against the old support library get its names rewritten to AndroidX first.
old=()
for aar in "$T"/aars/*.aar; do
    [[ "$(basename "$aar")" == androidx.* ]] && continue
    unzip -p "$aar" classes.jar > "$T/classes-check.jar" 2>/dev/null || true
    if [ "$(unzip -p "$T/classes-check.jar" 2>/dev/null | grep -ac 'android/support/')" != 0 ]; then
        old+=("$aar")
    fi
done
rm -f "$T/classes-check.jar"
if [ ${#old[@]} -gt 0 ]; then
    java -cp "$T/jetifier/*" "$BASE/build/Jetify.java" "${old[@]}"
fi

packages=()
resdirs=()
for aar in "$T"/aars/*.aar; do
    name="$(basename "$aar" .aar)"
    dir="$T/aar/$name"
    unzip -q -o "$aar" -d "$dir"
    out="$T/classes"
    [[ "$name" == androidx.test.* ]] && out="$T/test-classes"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ ! -f "$jar" ] || unzip -q -o "$jar" -d "$out"
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
        resdirs+=(-S "$dir/res")
        # aapt 10 reads resources written for aapt2 after these three rewrites.
        find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
            -e 's#(<attr name="android:[^"]*")[[:space:]]+format="[^"]*"#\1#g' \
            -e 's#<attr format="[^"]*"[[:space:]]+(name="android:)#<attr \1#g' {} +
        find "$dir/res" -path '*/layout*/*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
    fi
done

extra="$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)"
assets=()
[ -d "$BASE/src/main/assets" ] && assets=(-A "$BASE/src/main/assets")
aapt package -f -m --auto-add-overlay \
    -M "$BASE/src/main/AndroidManifest.xml" \
    -S "$BASE/src/main/res" "${resdirs[@]}" "${assets[@]}" \
    --extra-packages "$extra" \
    -I "$FRAMEWORK" \
    -J "$T/generated-sources/r" \
    -F "$T/resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_custom_package=com.pelsatix.messenger
PROPS
