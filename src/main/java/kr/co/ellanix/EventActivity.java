package kr.co.ellanix;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import kr.co.ellanix.adapter.EventAdapter;
import kr.co.ellanix.common.StaticVars;

/**
 * Tab 5: the event banners of the main screen's reply, one EventAdapter row each; a banner opens
 * EventDetailActivity on the event's page. Home and back return to the main screen as the other
 * tab roots do.
 */
public class EventActivity extends XActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.event);
        setTitle("이벤트");
        // The left title button is home; its click reaches onClick and acts as back.
        setTitleButton((ImageButton) findViewById(R.id.leftImageButton), R.drawable.btn_home);
        ((ListView) findViewById(R.id.list)).setAdapter(new EventAdapter(this, StaticVars.eventItems));
    }

    @Override
    public void onClick(View v) {
        // The home button is the only view registered here, so every click means back.
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        finish();
        // getParent() is the activity hosting the tab; it is null outside one, so this screen must
        // run inside the tab host.
        getParent().startActivity(new Intent(this, MainActivity.class));
    }
}
