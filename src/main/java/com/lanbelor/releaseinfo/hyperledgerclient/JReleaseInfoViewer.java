/*
 * Instantiates a ReleaseInfo subclass by reflection and renders its ten fields as one block of
 * labelled lines. showText prints that block; showInfo shows it read-only in a window.
 */
package com.lanbelor.releaseinfo.hyperledgerclient;

import com.lanbelor.releaseinfo.ReleaseInfo;

import javax.swing.JFrame;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * Shows the release info of a {@link ReleaseInfo} class as text on stdout or in a Swing window.
 */
public class JReleaseInfoViewer {

    private final ReleaseInfo info;

    public JReleaseInfoViewer(Class<? extends ReleaseInfo> releaseInfoClass) throws ReflectiveOperationException {
        // The class needs an accessible no-argument constructor. A missing or inaccessible
        // constructor, an abstract class, or a constructor that throws all surface as
        // ReflectiveOperationException.
        this.info = releaseInfoClass.getDeclaredConstructor().newInstance();
    }

    private String getText() {
        // Fields are joined by string concatenation, so a null value prints as null.
        return "Project: " + info.getProject() + "\n"
                + "Version: " + info.getVersion() + "\n"
                + "Build number: " + info.getBuildNumber() + "\n"
                + "Build date: " + info.getBuildDate() + "\n"
                + "Build time stamp: " + info.getBuildTimeStamp() + "\n"
                + "Build host: " + info.getBuildHost() + "\n"
                + "Company: " + info.getCompany() + "\n"
                + "Copyright: " + info.getCopyright() + "\n"
                + "Mail: " + info.getMail() + "\n"
                + "Home: " + info.getHome();
    }

    public void showText() {
        System.out.println(getText());
    }

    public void showInfo() {
        // The frame is built on the event dispatch thread, and this call returns at once.
        // DISPOSE_ON_CLOSE closes only this window without ending the JVM; pack sizes it to the
        // text, and setLocationRelativeTo(null) centres it on screen.
        SwingUtilities.invokeLater(() -> {
            JFrame frame = new JFrame(info.getProject() + " " + info.getVersion());
            JTextArea text = new JTextArea(getText());
            text.setEditable(false);
            frame.add(text);
            frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
            frame.pack();
            frame.setLocationRelativeTo(null);
            frame.setVisible(true);
        });
    }

}
