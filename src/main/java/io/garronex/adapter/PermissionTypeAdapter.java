/*
 * Spinner adapter over permission codes that draws both the closed spinner and its drop-down rows
 * through getCustomView. Code 0 shows an eye icon and code 1 an edit icon, inside a
 * permission_type row that is recycled when possible.
 */
package io.garronex.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import io.garronex.R;

import java.util.List;

public class PermissionTypeAdapter extends ArrayAdapter<Integer> {
    private Context mContext;
    private List<Integer> permissionTypeList;

    public PermissionTypeAdapter(Context context, int resource, List<Integer> objects) {
        super(context, resource, objects);
        this.mContext = context;
        this.permissionTypeList = objects;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        return getCustomView(position, convertView, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {

        return getCustomView(position, convertView, parent);

    }

    /**
     * Inflates a row only when there is no recycled view, then sets the icon for the code; a
     * missing icon view or an unknown code leaves the row as it was.
     */
    private View getCustomView(int position, View convertView, ViewGroup parent) {
        Integer permissionType = permissionTypeList.get(position);
        Log.d("@PermissionType","Position :"+position+"#"+permissionType);

        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            convertView = inflater.inflate(R.layout.permission_type, parent, false);
        }

        Log.d("@PermissionType","VIEW :"+convertView);

        ImageView imgViewPermissionType = (ImageView) convertView.findViewById(R.id.btnPermissionType);

        if (imgViewPermissionType != null) {

            if(permissionType.intValue() == 0){
                imgViewPermissionType.setImageResource(R.drawable.ic_eye_black);
            }else if(permissionType.intValue() == 1){
                imgViewPermissionType.setImageResource(R.drawable.ic_edit_black);
            }
        }

        // convertView was filled in above when it was null, so the inflated or recycled view is
        // what gets returned.
        return convertView == null ?
                super.getView(position, convertView, parent) :
                convertView;
    }

}
