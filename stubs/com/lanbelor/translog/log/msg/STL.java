package com.lanbelor.translog.log.msg;

/**
 * Stand-in for the STL transaction logger of com.lanbelor's translog library: each line goes to
 * standard output.
 */
public class STL {

    public void info(String msg) {
        System.out.println(msg);
    }

}
