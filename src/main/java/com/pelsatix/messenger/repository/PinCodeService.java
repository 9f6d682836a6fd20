/*
 * Keeps the app's PIN code options as greenDAO rows and treats the first loaded row as the current
 * setting.
 */
package com.pelsatix.messenger.repository;

import com.pelsatix.messenger.dao.Options;
import com.pelsatix.messenger.dao.PinCodeDao;

import java.util.List;

public class PinCodeService extends BaseService {

    public void savePinCode(Options options){
        getPinCodeDao().insertOrReplace(options);
    }

    public Options getPinCode(){
        List<Options> options = getPinCodeDao().loadAll();
        if(options == null || options.size() == 0) return null;
        return options.get(0);
    }

    public PinCodeDao getPinCodeDao() {
        return getSession().getPinCodeDao();
    }

    /**
     * getPinCode returns null when nothing is stored, so a row must have been saved before this
     * toggle is called.
     */
    public void setPinCodeEnabled(boolean isEnabled){
        Options options = getPinCode();
        options.setActive(isEnabled);
        savePinCode(options);
    }
}
