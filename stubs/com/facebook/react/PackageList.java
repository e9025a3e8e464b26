// Stand-in for the PackageList that React Native's autolinking generates: the packages of the npm
// modules with native code (package.json).
package com.facebook.react;

import io.github.airamrguez.RNMeasureTextPackage;
import org.devio.rn.splashscreen.SplashScreenReactPackage;

import java.util.ArrayList;
import java.util.Arrays;

public class PackageList {

    public PackageList(ReactNativeHost reactNativeHost) {
    }

    /**
     * Lacks autolinking's leading MainReactPackage.
     */
    public ArrayList<ReactPackage> getPackages() {
        return new ArrayList<>(Arrays.<ReactPackage>asList(
                new SplashScreenReactPackage(),
                new RNMeasureTextPackage()
        ));
    }
}
