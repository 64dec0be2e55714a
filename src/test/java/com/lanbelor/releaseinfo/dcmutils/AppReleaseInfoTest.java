/*
 * Runs AppReleaseInfo's main both ways: with -t it captures standard output in a UTF-8 buffer, and
 * with no arguments it finds the showing frame. Each time it checks the project, version and build
 * number lines.
 */
package com.lanbelor.releaseinfo.dcmutils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.swing.JFrame;
import javax.swing.JTextArea;

import org.junit.Test;

public class AppReleaseInfoTest
{
  private static void assertFacts(String text)
  {
    assertTrue(text, text.contains("Project: DcmUtils\n"));
    assertTrue(text, text.contains("Version: TRUNK-SNAPSHOT\n"));
    assertTrue(text, text.contains("Build Number: 3128\n"));
  }

  @Test
  public void mainWithTextOptionPrintsFacts() throws Exception
  {
    PrintStream out = System.out;
    ByteArrayOutputStream text = new ByteArrayOutputStream();
    // Autoflush is on, and System.out is restored in finally, so later tests print normally even
    // if main throws.
    System.setOut(new PrintStream(text, true, "UTF-8"));
    try
    {
      AppReleaseInfo.main(new String[] { "-t" });
    }
    finally
    {
      System.setOut(out);
    }
    assertFacts(text.toString("UTF-8"));
  }

  @Test
  public void mainWithoutArgumentOpensWindowThatShowsFacts() throws Exception
  {
    AppReleaseInfo.main(new String[0]);
    JFrame window = null;
    // The last showing frame is taken as main's window. The cast fails if it is not a JFrame, and
    // the text area is expected as the first content component.
    for (Frame frame : Frame.getFrames())
      if (frame.isShowing())
        window = (JFrame) frame;
    assertFacts(((JTextArea) window.getContentPane().getComponent(0)).getText());

    // WINDOW_CLOSING triggers the frame's close operation. No longer being displayable shows that
    // the frame was disposed, not just hidden.
    window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING));
    assertFalse(window.isDisplayable());
  }
}
