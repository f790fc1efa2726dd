/*
 * Plays the bundled tutorial video in a loop with standard media controls, next to the shared
 * sliding menu. The video is addressed by an android.resource URI built from the package name and
 * the raw resource id. Playback starts only once the player reports it is prepared. Any pause
 * finishes the screen, and Back opens MainActivity.
 */
package uk.co.torrino.app.woozthat.activity;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.MediaController;
import android.widget.VideoView;

import uk.co.torrino.app.woozthat.R;
import uk.co.torrino.app.woozthat.utility.Menu;

public class TutorialActivity extends AppCompatActivity {

    private Menu mymenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);
        mymenu = new Menu (this);
        mymenu.doSlidingMenu ();

        final VideoView videoview = findViewById(R.id.videoview);
        MediaController mediaController = new MediaController(this);


        videoview.setMediaController(mediaController);
        videoview.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.tutorial));
        // Draws the video surface above the rest of the window, including views laid over it.
        videoview.setZOrderOnTop(true);
        videoview.setOnPreparedListener(
                new MediaPlayer.OnPreparedListener()
                {
                    @Override
                    public void onPrepared(MediaPlayer mp)
                    {
                        // Looping is set on the prepared player, so the video restarts on its own
                        // at the end.
                        mp.setLooping(true);
                        videoview.start();
                    }
                }
        );
    }

    public void toggleMenu (View view){
        mymenu.toggleMenu (view);
    }

    public void showInfo(View view)
    {
        new AboutActivity(this).show ();
    }

    @Override
    public void onPause(){
        super.onPause();
        Log.d("MangoAdv", "On pause");
        finish();
    }

    @Override
    public void onBackPressed () {
        Intent intent = new Intent (this, MainActivity.class);
        startActivity (intent);
        this. finish();
    }
}
