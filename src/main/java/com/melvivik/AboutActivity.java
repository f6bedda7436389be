/*
 * Shows the about screen. It opens a fixed web page when the button is pressed, and adds the
 * installed package's version name after the version label's existing text.
 */
package com.melvivik;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class AboutActivity extends Activity{
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);
        
        Button facebook = (Button)findViewById(R.id.Button_Facebook);
        facebook.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				 
				 // Open FB
				 AboutActivity.this.OpenLink("http://www.facebook.com/pages/Example-Page/100000000000000");
			}
		});
        
        TextView version = (TextView)findViewById(R.id.TextView_Version);
        // Appends to the layout's label text rather than replacing it. If the version lookup
        // fails, the null is joined as the text "null".
        version.setText(version.getText() + " " + this.getVersionName());
	}
	 
	void OpenLink(String url)
	{
		// ACTION_VIEW with an http URI lets the system pick any app that can display the page.
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(url));
		startActivity(i);
	}

	public String getVersionName() {
        
        // Stays null when getPackageInfo throws NameNotFoundException, which the empty catch
        // swallows.
        String s = null;
        
        try {
                ComponentName comp = new ComponentName(this, AboutActivity.class);
                // Flags 0 asks for no extra package details, since only versionName is read.
                PackageInfo pinfo = getPackageManager().getPackageInfo(comp.getPackageName(), 0);
               	s = pinfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        
        return s;
	}
	
}
