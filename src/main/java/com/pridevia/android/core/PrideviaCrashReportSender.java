/*
 * Turns ACRA crash data into a SendCrashReportRequest and posts it as UTF-8 JSON to the server's
 * mobile services endpoint. Any failure is logged and rethrown as a ReportSenderException, so ACRA
 * sees that the send failed.
 */
package com.pridevia.android.core;

import android.util.Log;

import com.pridevia.android.core.api.SendCrashReportRequest;

import org.acra.CrashReportData;
import org.acra.ReportField;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Sends crash reports collected by ACRA to the Pridevia server as a JSON POST.
 */
class PrideviaCrashReportSender implements ReportSender {
  private static final String TAG = PrideviaCrashReportSender.class.getSimpleName();
  
  private final String prideviaServer;

  PrideviaCrashReportSender(String prideviaServerHost) {
    this.prideviaServer = prideviaServerHost;
  }

  @Override
  public void send(CrashReportData crashData) throws ReportSenderException {
    // Only the ACRA fields listed here are copied into the request; every other field in the
    // report is dropped.
    SendCrashReportRequest crashReportRequest = new SendCrashReportRequest.Builder()
    .setAndroidVersion(crashData.getProperty(ReportField.ANDROID_VERSION))
    .setAppVersionName(crashData.getProperty(ReportField.APP_VERSION_NAME))
    .setAvailableMemSize(crashData.getProperty(ReportField.AVAILABLE_MEM_SIZE))
    .setBuild(crashData.getProperty(ReportField.BUILD))
    .setCrashConfiguration(crashData.getProperty(ReportField.CRASH_CONFIGURATION))
    .setDisplay(crashData.getProperty(ReportField.DISPLAY))
    .setDeviceId(crashData.getProperty(ReportField.DEVICE_ID))
    .setDumpsysMeminfo(crashData.getProperty(ReportField.DUMPSYS_MEMINFO))
    .setEnvironment(crashData.getProperty(ReportField.ENVIRONMENT))
    .setInitialConfiguration(crashData.getProperty(ReportField.INITIAL_CONFIGURATION))
    .setPackageName(crashData.getProperty(ReportField.PACKAGE_NAME))
    .setPhoneModel(crashData.getProperty(ReportField.PHONE_MODEL))
    .setStackTrace(crashData.getProperty(ReportField.STACK_TRACE))
    .setTotalMemSize(crashData.getProperty(ReportField.TOTAL_MEM_SIZE))
    .setUserAppStartDate(crashData.getProperty(ReportField.USER_APP_START_DATE))
    .setUserCrashDate(crashData.getProperty(ReportField.USER_CRASH_DATE))
    .build();
    
    // The catch covers JSON building, the network call and HTTP errors. BasicResponseHandler
    // throws for any status of 300 or above, so a rejected report also becomes a
    // ReportSenderException.
    try {
      String url = String.format("http://%s/services/mobile", this.prideviaServer);
      String report = crashReportRequest.toJson();
      Log.i(TAG, "sending crash report to " + url + " report length " + report.length());
      
      HttpPost req = new HttpPost(url);
      req.setEntity(new StringEntity(report, "UTF-8"));
      // A new client is created for each report and nothing is shared between calls.
      final DefaultHttpClient http = new DefaultHttpClient();
      
      // BasicResponseHandler returns the response body as a string, which is only logged.
      String respBody= http.execute(req, new BasicResponseHandler());
      Log.i(TAG, "done sending crash report.  server response " + respBody);
    }
    catch (Throwable e) {
      Log.w(TAG, "problem sending crash report to pridevia", e);
      throw new ReportSenderException("problem sending crash report to pridevia", e);
    }
  }
}
