// Stand-in for Android-RTEditor (com.onegravity.rteditor.RTManager): switches rich-text editing of the editors registered with it.
package com.onegravity.rteditor;

import android.os.Bundle;

import com.onegravity.rteditor.api.RTApi;

public class RTManager {
    private final RTApi rtApi;

    public RTManager(RTApi rtApi, Bundle savedInstanceState) {
        this.rtApi = rtApi;
    }

    public void registerEditor(RTEditText editor, boolean useRichTextEditing) {
        editor.useRichTextEditing = useRichTextEditing;
    }
}
