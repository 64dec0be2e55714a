/*
 * Builds the ReleaseInfo to show by reflection, then renders its ten values as one block of "Name:
 * value" lines. showText prints that block, and showInfo puts it in a read-only Swing window
 * titled with the project name. Both share text(), so a line added there appears in both outputs.
 */
package com.lanbelor.releaseinfo.dcmutils;

import com.lanbelor.releaseinfo.ReleaseInfo;

import java.awt.Insets;

import javax.swing.JFrame;
import javax.swing.JTextArea;
import javax.swing.WindowConstants;

/**
 * Shows the values of a ReleaseInfo as text or in a window.
 */
public class JReleaseInfoViewer
{
  private final ReleaseInfo info;

  /**
   * @param infoClass  The ReleaseInfo to show; an instance of it is created here.
   */
  public JReleaseInfoViewer(Class<? extends ReleaseInfo> infoClass)
  throws Exception
  {
    // The constructor must be accessible and take no arguments. If it is missing, private or
    // throws, the reflective call fails and no viewer is built, hence the broad throws clause.
    info = infoClass.getDeclaredConstructor().newInstance();
  }

  /**
   * Each value as "Name: value" on a line of its own.
   */
  private String text()
  {
    // Values are concatenated as they come, so a getter returning null shows as "null", and the
    // build date appears in Date.toString form.
    return "Project: " + info.getProject() + "\n"
      + "Version: " + info.getVersion() + "\n"
      + "Build Number: " + info.getBuildNumber() + "\n"
      + "Build Date: " + info.getBuildDate() + "\n"
      + "Build Time Stamp: " + info.getBuildTimeStamp() + "\n"
      + "Build Host: " + info.getBuildHost() + "\n"
      + "Company: " + info.getCompany() + "\n"
      + "Copyright: " + info.getCopyright() + "\n"
      + "Mail: " + info.getMail() + "\n"
      + "Home: " + info.getHome() + "\n";
  }

  /**
   * Prints the values to standard output.
   */
  public void showText()
  {
    System.out.print(text());
  }

  /**
   * Opens a window that lists the values; its close button closes it.
   */
  public void showInfo()
  {
    JTextArea area = new JTextArea(text());
    area.setEditable(false);
    area.setMargin(new Insets(8, 8, 8, 8));
    JFrame frame = new JFrame(info.getProject());
    // DISPOSE_ON_CLOSE frees only this window and does not end the JVM. The test relies on this
    // when it checks that the window is no longer displayable after closing.
    frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
    frame.getContentPane().add(area);
    frame.pack();
    // pack sizes the frame to the text first, because centring with null uses the frame's current
    // size.
    frame.setLocationRelativeTo(null);
    frame.setVisible(true);
  }
}
