/*
 * Supplies fixed build and release metadata for the HyperLedgerClient project by overriding the
 * ReleaseInfo getters, each of which returns a static field set in the source. The main method
 * hands this class to a JReleaseInfoViewer and calls showText when the first argument is "-t",
 * otherwise showInfo.
 */
package com.lanbelor.releaseinfo.hyperledgerclient;

import com.lanbelor.releaseinfo.ReleaseInfo;

import java.util.Date;

/**
 * Class does hold the releaseinfos.
 */
public class AppReleaseInfo extends ReleaseInfo {

    /**
     * These fields are static, so every instance reports the same values, and each getter returns
     * its field as set, with no parsing or formatting.
     */
    private static Date buildDate = new Date(1769993083992L);

    @Override
    public Date getBuildDate() {
        return buildDate;
    }

    private static String project = "HyperLedgerClient";

    @Override
    public String getProject() {
        return project;
    }

    /**
     * Kept as its own String and returned as written; it is not derived from buildDate above.
     */
    private static String buildTimeStamp = "2026-02-01T23:50:00Z";

    @Override
    public String getBuildTimeStamp() {
        return buildTimeStamp;
    }

    private static String copyright = "Example Corp.";

    @Override
    public String getCopyright() {
        return copyright;
    }

    private static String mail = "office@company.example";

    @Override
    public String getMail() {
        return mail;
    }

    private static String version = "6.1.0";

    @Override
    public String getVersion() {
        return version;
    }

    private static String company = "Example Corp.";

    @Override
    public String getCompany() {
        return company;
    }

    private static String buildHost = "build-host.example 203.0.113.58";

    @Override
    public String getBuildHost() {
        return buildHost;
    }

    private static String buildNumber = "730";

    @Override
    public String getBuildNumber() {
        return buildNumber;
    }

    private static String home = "http://www.company.example";

    @Override
    public String getHome() {
        return home;
    }

    public static void main(String[] args) throws Exception {
        // Only the first argument is checked: no arguments, or any first argument other than "-t",
        // leads to showInfo.
        if (args.length == 0 || !args[0].equals("-t")) {
            JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
            view.showInfo();

        } else {
            JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
            view.showText();
        }
    }

}
