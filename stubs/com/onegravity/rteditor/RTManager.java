// Stand-in for Android-RTEditor (com.onegravity.rteditor.RTManager): keeps the editors registered with it.
package com.onegravity.rteditor;

import android.os.Bundle;

import com.onegravity.rteditor.api.RTApi;

import java.util.ArrayList;
import java.util.List;

public class RTManager {
    private final RTApi rtApi;
    private final List<RTEditText> editors = new ArrayList<>();

    public RTManager(RTApi rtApi, Bundle savedInstanceState) {
        this.rtApi = rtApi;
    }

    public void registerEditor(RTEditText editor, boolean useRichTextEditing) {
        if (!editors.contains(editor)) {
            editors.add(editor);
        }
        editor.useRichTextEditing = useRichTextEditing;
    }
}
