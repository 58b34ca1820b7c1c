// Stand-in for Android-RTEditor (com.onegravity.rteditor.RTEditText): an EditText whose content is HTML turned into
// Android spans when rich text editing is on, and plain text otherwise.
package com.onegravity.rteditor;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.widget.EditText;

public class RTEditText extends EditText {
    boolean useRichTextEditing;

    public RTEditText(Context context) {
        super(context);
    }

    public RTEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRichTextEditing(boolean useRichTextEditing, String content) {
        this.useRichTextEditing = useRichTextEditing;
        if (content == null) {
            setText("");
        } else if (useRichTextEditing) {
            setText(Html.fromHtml(content, Html.FROM_HTML_MODE_LEGACY));
        } else {
            setText(content);
        }
    }
}
