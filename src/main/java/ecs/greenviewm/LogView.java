package ecs.greenviewm;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import protocols.StatusLog;

/**
 * Shows the StatusLog entries and appends new ones once a second until the screen is destroyed.
 */
public class LogView extends AppCompatActivity {

    /**
     * Number of log entries already shown; new entries are read from this index on.
     */
    private int aktuSize;
    private StatusLog log;
    private TextView logTextView;
    private Thread updateThread;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log_view);

        // set title
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle("Status log");
        actionBar.setDisplayShowTitleEnabled(true);

        // get current log, which is held in StartScreen (Static Variable)
        log = StartScreen.getLog();

        // get a list of entries of the log, and set log to textView
        ArrayList<String> logList = log.getList();
        logTextView = findViewById(R.id.logTextView);
        for(String entries : logList){
            logTextView.append(entries + "\n");
        }

        // add logTextView scroll ability
        logTextView.setMovementMethod(new ScrollingMovementMethod());

        // ignore elements, which are already been read out from log list
        aktuSize = log.getListSize();

        // create new thread for periodic log update
        updateThread = new Thread() {
            @Override
            public void run() {

                try {
                    while (!isInterrupted()) {
                        // Interrupting from onDestroy wakes this sleep with InterruptedException,
                        // which ends the loop.
                        Thread.sleep(1000);

                        // Views may only be changed on the UI thread, so the update is posted
                        // there.
                        runOnUiThread(() -> updateLog());
                    }
                } catch (InterruptedException e) {
                    //ignore the exception
                }
            }
        };

        // log clear button
        Button clearButton = findViewById(R.id.buttonClear);
        // Clears only the text. aktuSize is left as it is, so cleared entries are not added again
        // and only later ones appear.
        clearButton.setOnClickListener(v -> logTextView.setText(""));

       // start periodic log update
       updateThread.start();
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();

        // interrupt thread periodic log update
        updateThread.interrupt();
    }
    public void updateLog(){
        int size = log.getListSize();                       // get number of elements in log list
        ArrayList<String> logList = log.getList();   // get log entries

        // if log reached maximum number, clear it
        if(log.reachedListSize()){
            logTextView.setText("Reached maximum log size" + "\n");
            logList.clear();
            aktuSize = 0;
            size = log.getListSize();
        }

        // if log entries are new
        if(aktuSize < size){
            // add each non-read entry to log textView
            for(int i = aktuSize; i < size; i++){
                // For example, aktuSize 3 and size 5 append entries 3 and 4.
                logTextView.append(logList.get(i) + "\n");
            }
            // save current number of elements in log list
            aktuSize = size;
        }

    }
}
