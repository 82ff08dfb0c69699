/*
 * Shows an About screen with two parts: a banner built from the app version and build revision,
 * and a block of HTML text whose links and feedback address can be tapped. Back presses go to the
 * enclosing tab widget when there is one.
 */
package com.pridevia.android.core;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.widget.TextView;

import com.pridevia.android.service.PrideviaSystemConfiguration;
import com.pridevia.radio.R;

public class AboutPrideviaActivity extends Activity {

    private static final String TAG = "AboutPrideviaActivity";

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.v(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_pridevia_layout);

        // Both strings are only concatenated into the banner below, so a null value shows as the
        // word "null".
        String appVersion = PrideviaSystemConfiguration.get(this).getAppVersion();
        String rev = PrideviaSystemConfiguration.get(this).getBuildSvnLastChangedRev();

        TextView bannerText = (TextView)findViewById(R.id.aboutBannerText);
        // For example, appVersion "2.1" and rev "1234" give "About Pridevia - v-2.1 (1234)".
        bannerText.setText("About Pridevia - v-" + appVersion + " (" + rev + ")");
        
        TextView tv = (TextView)findViewById(R.id.aboutPrideviaTextView);
        // Without LinkMovementMethod, the anchors in the Html text would be drawn as links, but
        // tapping them would not open anything.
        tv.setMovementMethod(LinkMovementMethod.getInstance());

        // The feedback address is spliced unescaped into both the mailto href and the visible link
        // text, so it must not contain quotes or markup.
        String email = PrideviaSystemConfiguration.get(this).getFeedbackEmail();
        
        // Html.fromHtml turns the markup into a styled Spanned: paragraphs become separated blocks
        // and anchors become clickable URL spans.
        tv.setText(Html.fromHtml(
        	"<p>Pridevia is 100% user-controlled radio<sup><font size='-2'>SM</font></sup>, " +
    		"where the community decides what plays - online and on FM radio!</p>" +
    		"<p>We believe it's time for radio to evolve, to become interactive, social and fun. " +
        	"We're putting the airwaves into the hands of the people.</p>" +
        	"<p>Pridevia lets you interact with the radio in a whole new way, " +
        	"by joining together with the other listeners to decide what plays on our " +
        	"24/7 online stations, and on FM broadcasts across the U.S. The songs that " +
        	"play on Pridevia are chosen by the listeners in real-time!</p>" +
        	"<p>We're a small company located in San Mateo, CA, and we're dedicated to " +
        	"revolutionizing radio. You can find out more and play Pridevia online at " +
        	"<a href='http://www.company.example'>www.company.example</a>.</p>" +
        	"<p>Love Pridevia? Got feedback? We want to hear from you!<br>" + 
        	"Email <a href='mailto:" + email + "'>" + email + "</a>" + 
        	"</p>" +
        	"<p>Review our <a href='http://www.company.example/terms'>Terms of Service</a></p>"));

    }

	
	@Override
	public void onBackPressed() {
		// When the parent exists it must be a PrideviaTabWidget, and it handles back. Standalone, the
		// default behaviour finishes this activity.
		PrideviaTabWidget parent = (PrideviaTabWidget)getParent();
		if (parent != null) {
			parent.onBackPressed();
		} else {
			super.onBackPressed();
		}
	}


}
