/*
 * Runs a full-screen piano over a live camera preview: a menu and a chooser lead to one of three
 * on-screen pianos whose keys play sampled notes. onCreate sets up ads, the camera permission
 * check, per-piano sizing, SoundPool samples and key touch handlers, all from resources named by
 * piano number. Choosing a piano shows it with the torch flag on, and back returns to the menu
 * with it off. Game start, piano choice and back share one ad counter.
 */
package com.privinia.hologrampiano;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.ArrayList;

public class MainActivity extends AppCompatActivity implements CameraView.CameraViewCallback{
    private static final String TAG = "MainActivity";

    private int choose = 1;

    private GAdv adv;
    private CameraView camera;
    private boolean startGame = false;
    /**
     * SoundPool sample IDs, indexed by piano number minus 1 and then key number minus 1, filled in
     * onCreate in that order.
     */
    private ArrayList<ArrayList<Integer> > sounds = new ArrayList<ArrayList<Integer> >();
    private int countGames = 0;
    private SoundPool soundPool;
    private SFun sFun;
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // GAdv looks up the banner view, so it must come after setContentView.
        adv = new GAdv(this);
        sFun = new SFun(this);

        camera = findViewById(R.id.camera);
        camera.setCallback(this);
        boolean requestPerm = false;
        String[] requestS = new String[]{android.Manifest.permission.CAMERA};
        for(int i=0;i<requestS.length;i++){
            if(ActivityCompat.checkSelfPermission(this,requestS[i])!= PackageManager.PERMISSION_GRANTED){
                requestPerm = true;
                break;
            }
        }
        // Otherwise camera setup waits for the permission result.
        if(requestPerm){
            requestPermission(requestS, REQUEST_CODE);
        }
        else{
            camera.open();
        }

        DisplayMetrics displaymetrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        final int h = displaymetrics.heightPixels;
        final int displayW = displaymetrics.widthPixels;

        // At most 5 notes sound at once; a further play stops one of them, the oldest when all
        // have priority 0. The third argument is documented as having no effect.
        soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 100);
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
            }
        });


        // For each piano N, resources are found by name: image pianoN, views pianoN_layout,
        // chooseN and pianoN_buttonK, and raw samples piano_N_K; every one must exist.
        for(int pid=1;pid<=3;pid++){
            int pianoImg = getResources().getIdentifier("piano"+pid,"mipmap",getPackageName());
            int pianoLayout = getResources().getIdentifier("piano"+pid+"_layout","id",getPackageName());
            BitmapDrawable bd=(BitmapDrawable) ContextCompat.getDrawable(this,pianoImg);
            // The piano keeps its image's aspect ratio at a share of the screen width: on a 1080
            // px wide screen with a 4:1 image, pianos 1 and 2 get 864x216 (0.8 of the width) and
            // piano 3 gets 648x162 (0.6).
            float ratio_bg = (float)bd.getBitmap().getWidth() / bd.getBitmap().getHeight();
            int sizeY;
            int sizeX;
            if(pid==3) {
                sizeX = (int) (displayW * 0.6);
                sizeY = (int)(displayW * 0.6 / ratio_bg);
            }
            else{
                sizeX = (int)(displayW * 0.8);
                sizeY = (int)(displayW * 0.8 / ratio_bg);
            }
            findViewById(pianoLayout).getLayoutParams().width = sizeX;
            findViewById(pianoLayout).getLayoutParams().height = sizeY;

            // choose section
            final int finalPid = pid;
            int chooseId = getResources().getIdentifier("choose"+pid,"id",getPackageName());
            findViewById(chooseId).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setPiano(finalPid);
                }
            });

            // The list is added before its samples, so sounds.get(pid-1) is this piano's list.
            sounds.add(new ArrayList<Integer>());

            int k = 12;
            if(pid==1)
                k = 17;
            else if(pid==2)
                k = 17;
            for(int i=1;i<=k;i++) {
                int pianoSound = getResources().getIdentifier("piano_"+pid+"_"+i,"raw", getPackageName());

                // load returns the sample ID at once while decoding continues in the background;
                // the listener above ignores completion.
                sounds.get(sounds.size()-1).add(soundPool.load(this, pianoSound, 1));

                int keyId = getResources().getIdentifier("piano"+pid+"_button"+i,"id",getPackageName());
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)findViewById(keyId).getLayoutParams();
                // These keys are narrower and carry side margins. With sizeX 864 on piano 1 they
                // get 12 px margins and width 864/13 = 66, against 86 for the others; on piano 3
                // with sizeX 648, margins 18 and width 64 against 92.
                if(i==2 ||i==4 ||i==7 ||i==9 ||i==11 ||i==14 ||i==16) {
                    if(pid==3) {
                        lp.leftMargin = ((int) (sizeX*0.028));
                        lp.rightMargin= ((int) (sizeX*0.028));
                        lp.width = sizeX / 10;
                    }
                    else{
                        lp.leftMargin = ((int) (sizeX*0.015));
                        lp.rightMargin= ((int) (sizeX*0.015));
                        lp.width = sizeX / 13;
                    }
                }
                else{
                    if(pid==3)
                        lp.width = sizeX / 7;
                    else
                        lp.width = sizeX / 10;
                }
                findViewById(keyId).setLayoutParams(lp);


                final int finalKey = i;
                ((ImageView)findViewById(keyId)).getDrawable().setColorFilter(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                findViewById(keyId).setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        switch (motionEvent.getAction()){
                            case MotionEvent.ACTION_DOWN:
                                ((ImageView)view).getDrawable().clearColorFilter();
                                soundPool.play(sounds.get(finalPid-1).get(finalKey-1),1, 1, 0, 0, 1);
                                break;
                            case MotionEvent.ACTION_UP:
                                ((ImageView)view).getDrawable().setColorFilter(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                                break;
                        }
                        return true;
                    }
                });

            }

        }
        // The empty click listeners make these layouts clickable, so taps on them do not reach
        // views behind them.
        findViewById(R.id.menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
        findViewById(R.id.choose_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
    }

    public void startGame(View v){
        findViewById(R.id.menu).setVisibility(View.INVISIBLE);
        showAd();
    }
    private void showAd(){
        // The count is read before it is incremented, so calls 1, 3, 5 and so on show an ad and
        // the rest do not.
        if(countGames%2==0){
            adv.showAD(0);
        }
        ++countGames;
    }

    /**
     * Opens the store app's publisher search, falling back to the same search in a browser when no
     * app handles market URIs.
     */
    public void moreGames(View v){
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:" + "Example+Studio")));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/search?q=pub:" + "Example+Studio")));
        }
    }

    /**
     * Clears the torch flag before resumeCamera, so the reopened camera comes up without torch.
     */
    public void backButton(){
        findViewById(R.id.menu).setVisibility(View.VISIBLE);
        findViewById(R.id.choose_layout).setVisibility(View.VISIBLE);
        for(int i=1;i<=3;i++){
            int pianoLayout = getResources().getIdentifier("piano"+i+"_layout","id",getPackageName());
            findViewById(pianoLayout).setVisibility(View.INVISIBLE);
        }

        showAd();
        camera.enableFlash(false);
        camera.resumeCamera();
    }

    /**
     * The flash flag is set before resumeCamera, since surfaceCreated reads it only during the
     * reopen.
     */
    private void setPiano(int piano){
        choose = piano;
        for(int i=1;i<=3;i++){
            int pianoLayout = getResources().getIdentifier("piano"+i+"_layout","id",getPackageName());
            if(i==piano)
                findViewById(pianoLayout).setVisibility(View.VISIBLE);
            else
                findViewById(pianoLayout).setVisibility(View.INVISIBLE);
        }
        findViewById(R.id.choose_layout).setVisibility(View.INVISIBLE);
        camera.enableFlash(true);

        camera.resumeCamera();

        showAd();
    }

    /**
     * The camera is opened at once, and 500 ms later resumeCamera releases and reopens it and runs
     * the preview setup, which the bare open does not do.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if(camera!=null)
            camera.onResume();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                camera.resumeCamera();
            }
        }, 500);
    }
    @Override
    protected void onPause() {
        super.onPause();
        camera.enableFlash(false);
        // A reopen still pending from onResume would take the camera back while paused.
        handler.removeCallbacksAndMessages(null);
        if(camera!=null)
            camera.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        soundPool.release();
    }


    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        boolean voidBack = false;
            
        // A hidden menu means a piano or the chooser is on screen, so back returns to the menu
        // instead of leaving the activity.
        if(findViewById(R.id.menu).getVisibility()==View.INVISIBLE){
            backButton();
            voidBack=true;
        }

        if(voidBack){
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void OnShot(Bitmap bmp) {
    }

    private int REQUEST_CODE = 1;
    /**
     * Asks only for permissions not yet granted. If any of them needs a rationale, as after an
     * earlier denial, only a toast is shown and no request is made.
     */
    private void requestPermission(String[] permission,int code){
        REQUEST_CODE = code;
        ArrayList<String> request_perm_array = new ArrayList<>();
        for(int i=0;i<permission.length;i++){
            if(ActivityCompat.checkSelfPermission(this,permission[i])!= PackageManager.PERMISSION_GRANTED){
                request_perm_array.add(permission[i]);
            }
        }
        String[] request_perm = request_perm_array.toArray(new String[request_perm_array.size()]);
        if(request_perm.length>0) {
            boolean showRationale = false;
            for (int i = 0; i < request_perm.length; i++) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, request_perm[i])) {
                    showRationale = true;
                    break;
                }
            }
            if (showRationale) {
                Toast.makeText(this, R.string.permission_need, Toast.LENGTH_SHORT).show();
            } else {
                ActivityCompat.requestPermissions(this, request_perm, code);
            }
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // granted ends true only for a non-empty array with every entry granted: [GRANTED] gives
        // true, while [DENIED] or an empty array gives false.
        if(requestCode==REQUEST_CODE){
            boolean granted = false;
            for(int i=0;i<grantResults.length;i++){
                if(grantResults[i]!=PackageManager.PERMISSION_GRANTED){
                    granted = false;
                    break;
                }
                granted = true;
            }
            if(granted)
                Toast.makeText(this,R.string.permission_granted,Toast.LENGTH_SHORT).show();
            else{
                Toast.makeText(this,R.string.permission_notgranted,Toast.LENGTH_SHORT).show();
            }

            // The camera is opened only if the first entry, CAMERA, was granted.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                camera.open();
            }
        }
        else{
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
