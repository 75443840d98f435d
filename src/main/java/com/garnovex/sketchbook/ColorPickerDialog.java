/*
 * A dialog for choosing a color, either from a grid of ColorView swatches or from a
 * ColorPickerView, with a switch button toggling between them when the layout has one. The
 * starting color comes from newInstance's arguments and fills both the old and new color views. A
 * swatch tap and a picker change both update mSelectedColor and the new color view, and a tap also
 * moves the picker to that color. On any dismissal the selected color goes to the target
 * fragment's onActivityResult as RESULT_OK under EXTRA_COLOR.
 */
package com.garnovex.sketchbook;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridLayout;

import com.github.danielnilsson9.colorpickerview.view.ColorPickerView;

public class ColorPickerDialog extends DialogFragment implements View.OnClickListener{
    private static final String KEY_COLOR = "key_color";
    public static final String EXTRA_COLOR = "com.garnovex.sketchbook.ColorPickerDialog.color";

    private View mNewColorView;
    private ColorPickerView mPickerView;
    /**
     * Starts as the argument color, so dismissing without a choice returns the original color.
     */
    private int mSelectedColor;
    private GridLayout mColorsGridLayout;
    public static ColorPickerDialog newInstance(int color){
        Bundle bundle = new Bundle();
        bundle.putInt(KEY_COLOR,color);
        ColorPickerDialog fragment = new ColorPickerDialog();
        fragment.setArguments(bundle);
        return fragment;
    }
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSelectedColor = getArguments().getInt(KEY_COLOR);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.fragment_color_picker_dialog,null,false);

        mNewColorView = view.findViewById(R.id.new_color);
        mNewColorView.setBackgroundColor(getArguments().getInt(KEY_COLOR));

        View oldColor = view.findViewById(R.id.oldColor);
        oldColor.setBackgroundColor(getArguments().getInt(KEY_COLOR));
        mColorsGridLayout = view.findViewById(R.id.colors_container_gridlayout);

        // Every touchable in the grid is cast to ColorView, so the grid must hold only ColorView
        // touchables. The swatch equal to the starting color is marked selected.
        for (View child:
             mColorsGridLayout.getTouchables()) {
            if (((ColorView)child).getColor() == getArguments().getInt(KEY_COLOR)){
                child.setSelected(true);
            }
            child.setOnClickListener(this);
        }
        mPickerView = view.findViewById(R.id.color_picker);
        mPickerView.setOnColorChangedListener(new ColorPickerView.OnColorChangedListener() {
            @Override
            public void onColorChanged(int newColor) {
                mNewColorView.setBackgroundColor(newColor);
                mSelectedColor = newColor;
            }
        });
        View switchButton = view.findViewById(R.id.switch_button);
        // findViewById gives null when the layout lacks the button, and then no toggling is wired.
        if(switchButton != null){
            switchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    switchViews();
                }
            });
        }
        return new AlertDialog.Builder(getContext())
                .setView(view)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                }).create();
    }

    private void switchViews() {
        if(mPickerView.getVisibility() == View.VISIBLE){
            mPickerView.setVisibility(View.GONE);
            mColorsGridLayout.setVisibility(View.VISIBLE);
        }else{
            mPickerView.setVisibility(View.VISIBLE);
            mColorsGridLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Without a target fragment the choice is dropped. The request code is whatever
        // setTargetFragment supplied.
        if(getTargetFragment() != null) {
            Intent intent = new Intent();
            intent.putExtra(EXTRA_COLOR, mSelectedColor);
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
        }
    }

    /**
     * Clearing every swatch first leaves only the tapped one selected. mSelectedColor is set
     * before the picker is updated.
     */
    @Override
    public void onClick(View view) {
        for (View child :
                mColorsGridLayout.getTouchables()) {
            if(child.isSelected()){
                child.setSelected(false);
            }
        }
        view.setSelected(true);
        mNewColorView.setBackgroundColor(((ColorView)view).getColor());
        mSelectedColor = ((ColorView)view).getColor();
        mPickerView.setColor(mSelectedColor);

    }
}
