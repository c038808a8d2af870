// The start: brings up the backend replacement and runs ChatHost, which opens WeChartActivity
// under Robolectric and reads the user's commands from standard input.
package com.privenia.host;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

public class Start {
    public static void main(String[] args) throws Exception {
        Result result = JUnitCore.runClasses(ChatHost.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
