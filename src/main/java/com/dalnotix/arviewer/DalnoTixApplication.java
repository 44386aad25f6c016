package com.dalnotix.arviewer;

import android.app.Application;

import com.flurry.android.FlurryAgent;
import com.dalnotix.arviewer.configuration.ARConfiguration;

/**
 * Custom application for reading AR Configuration during application warmup
 * As well as starting up analytics tools
 *
 */
public class DalnoTixApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        
        try {
            // Any failure here, including a bad configuration read, is swallowed so startup
            // continues; analytics then stays uninitialised because init comes after the read.
            ARConfiguration.getInstance().readConfigurationPlist(this);
            FlurryAgent.init(this, ARConfiguration.getInstance().getFlurryApiKey());
        }catch (Exception ex) {
            //ignore
        }
    }
            
    

}
