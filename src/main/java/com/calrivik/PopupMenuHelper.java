package com.calrivik;

import android.content.Context;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import java.util.List;

// An overflow menu on the tapped button, one item per name.
public class PopupMenuHelper {

    /**
     * Read at click time, not when the menu is built, so a listener set after showMenu still gets
     * the clicks.
     */
    private OnPopupListener onPopupListener;

    // menuType tells which list the menu is for; the menu is the same for all of them.
    public void showMenu(View anchor, Context context, int menuType, List<String> names) {
        PopupMenu popupMenu = new PopupMenu(context, anchor);
        for (String name : names) {
            // Items get a title only, so a click is told apart by its title; two equal names
            // report the same string.
            popupMenu.getMenu().add(name);
        }
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Callers set the listener after showMenu, so it is read here.
                if (onPopupListener != null) {
                    onPopupListener.buttonClicked(item.getTitle().toString());
                }
                // The click counts as handled even when no listener is set.
                return true;
            }
        });
        popupMenu.show();
    }

    public void setOnPopupListener(OnPopupListener listener) {
        onPopupListener = listener;
    }

    public interface OnPopupListener {
        void buttonClicked(String name);
    }
}
