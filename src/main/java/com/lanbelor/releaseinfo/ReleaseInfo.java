/*
 * Declares the release facts a project supplies. JReleaseInfoViewer builds one through its
 * no-argument constructor and prints every getter, so each subclass needs that constructor.
 */
package com.lanbelor.releaseinfo;

import java.util.Date;

/**
 * The release facts of a project, shown by JReleaseInfoViewer.
 */
public abstract class ReleaseInfo 
{
  public abstract Date getBuildDate();
  public abstract String getProject();
  public abstract String getBuildTimeStamp();
  public abstract String getCopyright();
  public abstract String getMail();
  public abstract String getVersion();
  public abstract String getCompany();
  public abstract String getBuildHost();
  public abstract String getBuildNumber();
  public abstract String getHome();
}
