/*
 * Holds fixed release metadata in static fields and exposes each through an instance getter. The
 * main method passes this class to JReleaseInfoViewer, which either opens its info view or, when
 * the first argument is "-t", shows the values as text.
 */
package com.lanbelor.releaseinfo.dcmutils;

import com.lanbelor.releaseinfo.ReleaseInfo;

import java.util.Date;

/**
 * The ReleaseInfo for DcmUtils.
 */
public class AppReleaseInfo extends ReleaseInfo 
{
  /**
   * Every call to getBuildDate returns this same shared Date object.
   */
  private static Date   buildDate = new Date(1742213397963L);
  public Date getBuildDate()      { return buildDate; }
  
  private static String project = "DcmUtils";
  public String getProject()      { return project; }
  
  private static String buildTimeStamp = "2025-03-17T11:51:09Z";
  public String getBuildTimeStamp()      { return buildTimeStamp; }
  
  private static String copyright = "Example Software GmbH.";
  public String getCopyright()  { return copyright; }
  
  private static String mail = "office@example-software.example";
  public String getMail()  { return mail; }
  
  private static String version = "TRUNK-SNAPSHOT";
  public String getVersion()  { return version; }
  
  private static String company = "Example Software GmbH.";
  public String getCompany()  { return company; }
  
  private static String buildHost = "build-host.example 203.0.113.187";
  public String getBuildHost()  { return buildHost; }
  
  private static String buildNumber = "3128";
  public String getBuildNumber()  { return buildNumber; }
  
  private static String home = "http://www.example-software.example";
  public String getHome()  { return home; }

  
  public static void main(String[] args)
  throws Exception
  {
    // Testing args.length first keeps an empty array from being indexed. Only an exact "-t" as the
    // first argument selects text output; any other first argument, or none, opens the info view,
    // and later arguments are ignored.
    if (args.length == 0 || !args[0].equals("-t"))
    {
      JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
      view.showInfo();
    }
    else
    {
      JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
      view.showText();
    }
  }
}
