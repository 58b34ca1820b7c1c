/*
 * Edits a reply message passed in the reply_msg extra and returns it to the caller. initUI fills
 * the text field and wires the save button to finish. The overridden finish packs the current text
 * into a RESULT_OK result, so the caller gets the edited text whenever the screen closes through
 * finish.
 */
package io.garronex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class EditReplyMsgActivity extends AppCompatActivity {
    private Context mContext;
    private EditText txtReplyMsg;
    private Button btnSaveReplyMsg;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);
        setContentView(R.layout.edit_reply_msg_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.editReplyMsgToolbar);
        setSupportActionBar(toolbar);
        setTitle("Edit Reply Message");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        initUI();
    }

    private void initUI(){
        txtReplyMsg = findViewById(R.id.txtEditReplyMsg);
        btnSaveReplyMsg = findViewById(R.id.btnSaveReplyMsg);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // The default Hi applies only when extras exist but lack reply_msg. With no extras,
            // the field keeps its layout text.
            txtReplyMsg.setText(bundle.getString("reply_msg", "Hi"));
        }

        btnSaveReplyMsg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    @Override
    public void finish() {
        // The save button, and back or home, whose default handling finishes the activity, all
        // reach this method and return RESULT_OK with the current text, so there is no cancel
        // result.
        Intent intent = new Intent();
        if (txtReplyMsg.getText().toString() != null) {
            intent.putExtra("reply_msg", txtReplyMsg.getText().toString());
        }
        setResult(Activity.RESULT_OK, intent);
        super.finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow behaves like back and, through finish, also returns the current text.
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
