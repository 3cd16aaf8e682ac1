// Stand-in for androidx.appcompat (an AAR, not served as a jar): AlertDialog and its Builder, made over
// the framework AlertDialog; item lists are a ListView in the dialog.
package androidx.appcompat.app;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

public class AlertDialog extends android.app.AlertDialog {
    private ListView listView;

    protected AlertDialog(Context context) {
        super(context);
    }

    protected AlertDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    public ListView getListView() {
        return listView != null ? listView : super.getListView();
    }

    public static class Builder {
        private final Context context;
        private final int theme;
        private CharSequence title;
        private CharSequence message;
        private Drawable icon;
        private int iconId;
        private View view;
        private int viewLayoutId;
        private View customTitle;
        private boolean cancelable = true;
        private final CharSequence[] buttonTexts = new CharSequence[3];
        private final DialogInterface.OnClickListener[] buttonListeners = new DialogInterface.OnClickListener[3];
        private DialogInterface.OnCancelListener onCancel;
        private DialogInterface.OnDismissListener onDismiss;
        private DialogInterface.OnKeyListener onKey;
        private ListAdapter adapter;
        private DialogInterface.OnClickListener itemListener;
        private int checkedItem = -2;
        private boolean[] checkedItems;
        private DialogInterface.OnMultiChoiceClickListener multiListener;

        public Builder(Context context) {
            this(context, 0);
        }

        public Builder(Context context, int themeResId) {
            this.context = context;
            this.theme = themeResId;
        }

        public Context getContext() {
            return context;
        }

        public Builder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder setTitle(int titleId) {
            return setTitle(context.getText(titleId));
        }

        public Builder setCustomTitle(View customTitleView) {
            customTitle = customTitleView;
            return this;
        }

        public Builder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        public Builder setMessage(int messageId) {
            return setMessage(context.getText(messageId));
        }

        public Builder setIcon(int iconId) {
            this.iconId = iconId;
            return this;
        }

        public Builder setIcon(Drawable icon) {
            this.icon = icon;
            return this;
        }

        public Builder setView(View view) {
            this.view = view;
            return this;
        }

        public Builder setView(int layoutResId) {
            viewLayoutId = layoutResId;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        private Builder button(int index, CharSequence text, DialogInterface.OnClickListener listener) {
            buttonTexts[index] = text;
            buttonListeners[index] = listener;
            return this;
        }

        public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            return button(0, text, listener);
        }

        public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            return button(0, context.getText(textId), listener);
        }

        public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            return button(1, text, listener);
        }

        public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
            return button(1, context.getText(textId), listener);
        }

        public Builder setNeutralButton(CharSequence text, DialogInterface.OnClickListener listener) {
            return button(2, text, listener);
        }

        public Builder setNeutralButton(int textId, DialogInterface.OnClickListener listener) {
            return button(2, context.getText(textId), listener);
        }

        public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
            onCancel = listener;
            return this;
        }

        public Builder setOnDismissListener(DialogInterface.OnDismissListener listener) {
            onDismiss = listener;
            return this;
        }

        public Builder setOnKeyListener(DialogInterface.OnKeyListener listener) {
            onKey = listener;
            return this;
        }

        public Builder setItems(CharSequence[] items, DialogInterface.OnClickListener listener) {
            adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, items);
            itemListener = listener;
            return this;
        }

        public Builder setItems(int itemsId, DialogInterface.OnClickListener listener) {
            return setItems(context.getResources().getTextArray(itemsId), listener);
        }

        public Builder setAdapter(ListAdapter adapter, DialogInterface.OnClickListener listener) {
            this.adapter = adapter;
            itemListener = listener;
            return this;
        }

        public Builder setSingleChoiceItems(CharSequence[] items, int checkedItem, DialogInterface.OnClickListener listener) {
            adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_single_choice, items);
            itemListener = listener;
            this.checkedItem = checkedItem;
            return this;
        }

        public Builder setSingleChoiceItems(int itemsId, int checkedItem, DialogInterface.OnClickListener listener) {
            return setSingleChoiceItems(context.getResources().getTextArray(itemsId), checkedItem, listener);
        }

        public Builder setSingleChoiceItems(ListAdapter adapter, int checkedItem, DialogInterface.OnClickListener listener) {
            this.adapter = adapter;
            itemListener = listener;
            this.checkedItem = checkedItem;
            return this;
        }

        public Builder setMultiChoiceItems(CharSequence[] items, boolean[] checkedItems, DialogInterface.OnMultiChoiceClickListener listener) {
            adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_multiple_choice, items);
            this.checkedItems = checkedItems;
            multiListener = listener;
            return this;
        }

        public AlertDialog create() {
            final AlertDialog dialog = new AlertDialog(context, theme);
            if (customTitle != null) dialog.setCustomTitle(customTitle);
            else if (title != null) dialog.setTitle(title);
            if (message != null) dialog.setMessage(message);
            if (icon != null) dialog.setIcon(icon);
            else if (iconId != 0) dialog.setIcon(iconId);
            final int[] which = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL};
            for (int i = 0; i < 3; i++) {
                if (buttonTexts[i] != null) dialog.setButton(which[i], buttonTexts[i], buttonListeners[i]);
            }
            // When a list is set, a view or layout given through setView is never shown. AppCompat
            // shows both.
            if (adapter != null) {
                ListView list = new ListView(context);
                list.setAdapter(adapter);
                // Multi-choice mode is chosen only when a listener is given. With a null listener
                // the items become a plain list that dismisses on click, where AppCompat keeps
                // them as check boxes.
                if (multiListener != null) {
                    list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                    for (int i = 0; checkedItems != null && i < checkedItems.length; i++) list.setItemChecked(i, checkedItems[i]);
                    list.setOnItemClickListener((AdapterView<?> parent, View v, int position, long id) -> {
                        boolean checked = list.isItemChecked(position);
                        if (checkedItems != null && position < checkedItems.length) checkedItems[position] = checked;
                        multiListener.onClick(dialog, position, checked);
                    });
                } else {
                    final boolean single = checkedItem != -2;
                    if (single) {
                        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                        if (checkedItem >= 0) list.setItemChecked(checkedItem, true);
                    }
                    list.setOnItemClickListener((AdapterView<?> parent, View v, int position, long id) -> {
                        if (itemListener != null) itemListener.onClick(dialog, position);
                        if (!single) dialog.dismiss();
                    });
                }
                dialog.listView = list;
                dialog.setView(list);
            } else if (view != null) {
                dialog.setView(view);
            } else if (viewLayoutId != 0) {
                dialog.setView(android.view.LayoutInflater.from(context).inflate(viewLayoutId, null));
            }
            dialog.setCancelable(cancelable);
            if (cancelable) dialog.setCanceledOnTouchOutside(true);
            if (onCancel != null) dialog.setOnCancelListener(onCancel);
            if (onDismiss != null) dialog.setOnDismissListener(onDismiss);
            if (onKey != null) dialog.setOnKeyListener(onKey);
            return dialog;
        }

        public AlertDialog show() {
            AlertDialog dialog = create();
            dialog.show();
            return dialog;
        }
    }
}
