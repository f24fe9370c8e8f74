/*
 * Builds one of eighteen AlertDialog variants, chosen by an Integer "act" entry in the fragment's
 * arguments, and relays each button, list-item or color-tile click to the host through
 * DialogActionListener. The listener is taken from the Context in onAttach, cleared in onDetach,
 * and looked up again inside every click handler, so a click that arrives while it is null is
 * dropped. onCreateDialog walks an else-if chain over the act value and configures a single
 * AlertDialog.Builder before one create() call. The text-entry variants call back only for
 * non-empty input, and the color variants close themselves after reporting a color.
 */
package com.lorvavo.engineering.mukku.keymemo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.fragment.app.DialogFragment;

import java.util.Objects;

/**
 * The arguments Bundle must be in place before onCreateDialog runs, because the whole dialog shape
 * comes from it. Every result goes out through the listener and nothing is returned to a caller.
 * The host Context needs to implement DialogActionListener for any click to have an effect.
 */
public final class ActionDialogFragment extends DialogFragment {

    /**
     * Each callback receives this fragment as its first argument. onPositiveClick and
     * onNegativeClick are shared by many acts, so the receiver can only tell which dialog answered
     * by inspecting the fragment it is handed, for example its arguments.
     */
    public interface DialogActionListener {

        /**
         * Sent by the negative button of acts 0, 1, 2, 3, 5, 7, 8, 9, 10, 12, 13, 14, 15 and 16.
         * Acts 4, 6, 11 and 17 have no negative button, so they never send it.
         */
        void onNegativeClick(DialogFragment dialog);

        /**
         * Sent only by act 4. which is the zero-based position of the tapped row in the
         * R.array.directory_edit_menu resource, so its meaning follows the order of entries in
         * that array.
         */
        void onDirectoryMenuSelected(DialogFragment dialog, int which);

        /**
         * Sent only by act 3 when the positive button is pressed and the directory_title field is
         * not empty. The text is passed without trimming.
         */
        void onDirectoryAdded(DialogFragment dialog, String text);

        /**
         * Sent by the positive button of acts 0, 1, 2, 7, 10, 12, 14, 15, 16 and 17. The call
         * carries no data besides the fragment.
         */
        void onPositiveClick(DialogFragment dialog);

        /**
         * Sent only by act 6. which is the zero-based index into the "directories" array that the
         * caller put in the arguments, not an id.
         */
        void onDirectorySelected(DialogFragment dialog, int which);

        /**
         * Sent only by act 13 when the edit_user_id field holds at least one character at the time
         * OK is pressed.
         */
        void onUserIdEntered(DialogFragment dialog, String text);

        /**
         * Sent only by act 10, which is the single variant that sets a neutral button.
         */
        void onNeutralClick(DialogFragment dialog);

        /**
         * Sent only by act 11. which is the zero-based position in the R.array.trash_menu
         * resource.
         */
        void onTrashMenuSelected(DialogFragment dialog, int which);

        /**
         * Sent by the color tiles of acts 8 and 9. colorCode is one of the fixed string literals
         * in the tile handlers, passed exactly as written, so the receiver parses it itself. The
         * dialog is dismissed right after this call returns.
         */
        void onColorSelected(DialogFragment dialog, String colorCode);

        /**
         * Sent only by act 5. It carries the field's text at the moment of the click, so pressing
         * the positive button without editing still reports the pre-filled name as long as it is
         * non-empty.
         */
        void onDirectoryRenamed(DialogFragment dialog, String text);
    }

    /**
     * Null whenever the attached Context does not implement DialogActionListener, and again after
     * onDetach(). While it is null, every button and item click is dropped without error.
     */
    private DialogActionListener listener;

    /**
     * Every click handler calls this at click time instead of capturing the listener while the
     * dialog is built. A handler therefore reaches whichever host is attached when the user taps,
     * and one that fires after onDetach finds null and does nothing.
     */
    public final DialogActionListener getListener() {
        return this.listener;
    }

    @Override
    public void onAttach(Context context){

        super.onAttach(context);
        // When the Context does not implement the interface, the field keeps its previous value,
        // which is null on a new instance and after onDetach. Attaching to an activity without the
        // interface thus leaves every click silent without an exception.
        if (context instanceof DialogActionListener) {
            this.listener = (DialogActionListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the field drops the reference to the detached host, so no handler can call into
        // it afterwards.
        this.listener = null;
    }

    /**
     * Reads the "act" argument and configures the builder for the first matching value from 0 to
     * 17. The tests run in order and compare against distinct constants, so at most one branch
     * runs. A missing Bundle, a missing key or an unmatched value leaves the builder untouched.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Every branch adds its title, message, view and buttons to this one builder, and the
        // single create() at the end turns it into the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
        // When there are no arguments, each test becomes Objects.equals(null, n), which is false,
        // so no branch is taken.
        Bundle args = this.getArguments();

        // Objects.equals boxes the literal to Integer, and Integer.equals matches only another
        // Integer. A value stored with putInt("act", 0) selects this branch. A value stored with
        // putLong("act", 0L) comes back as a Long, fails every test and produces an empty dialog.
        if(Objects.equals(args != null ? args.get("act") : null, 0)) {
            // Act 0 is a two-button confirmation built from the dialog_save_* strings. Its
            // negative button label reuses the dialog_delete_nega string.
            builder
                .setTitle(R.string.dialog_save_title)
                .setMessage(R.string.dialog_save_msg)
                .setIcon(R.mipmap.ic_launcher_round)
                .setPositiveButton(R.string.dialog_save_posi
                    ,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {

                            // This is the handler shape used throughout the class: fetch the
                            // listener, forward only when it is non-null. AlertDialog closes
                            // itself after a positive, negative or neutral button handler returns,
                            // so none of these handlers calls dismiss().
                            ActionDialogFragment.DialogActionListener callback = ActionDialogFragment.this.getListener();
                            if (callback != null) {
                                callback.onPositiveClick(ActionDialogFragment.this);
                            }
                        }
                    })
                .setNegativeButton(R.string.dialog_delete_nega
                    ,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            ActionDialogFragment.DialogActionListener callback = ActionDialogFragment.this.getListener();
                            if (callback != null) {
                                callback.onNegativeClick(ActionDialogFragment.this);
                            }
                        }
                    });
        } else if(Objects.equals(args != null ? args.get("act") : null, 1)) {
            // Act 1 has the same two-button shape as act 0 but uses the dialog_delete_* title,
            // message and labels. Both buttons reach the same callbacks as act 0.
            builder
                .setTitle(R.string.dialog_delete_title)
                .setMessage(R.string.dialog_delete_msg)
                .setIcon(R.mipmap.ic_launcher_round)
                .setPositiveButton(R.string.dialog_delete_posi
                    ,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            ActionDialogFragment.DialogActionListener callback = ActionDialogFragment.this.getListener();
                            if (callback != null) {
                                callback.onPositiveClick(ActionDialogFragment.this);
                            }
                        }
                    })
                .setNegativeButton(R.string.dialog_delete_nega,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            ActionDialogFragment.DialogActionListener callback = ActionDialogFragment.this.getListener();
                            if (callback != null) {
                                callback.onNegativeClick(ActionDialogFragment.this);
                            }

                        }
                    });


        } else if(Objects.equals(args != null ? args.get("act") : null, 2)) {
            // Act 2 is the same confirmation shape again, labelled with the dialog_cancel_*
            // strings.
            builder
                .setTitle(R.string.dialog_cancel_title)
                .setMessage(R.string.dialog_cancel_msg)
                .setIcon(R.mipmap.ic_launcher_round)
                .setPositiveButton(R.string.dialog_cancel_posi
                    ,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            ActionDialogFragment.DialogActionListener callback = ActionDialogFragment.this.getListener();
                            if (callback != null) {
                                callback.onPositiveClick(ActionDialogFragment.this);
                            }

                        }
                    })
                .setNegativeButton(R.string.dialog_cancel_nega
                    ,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            ActionDialogFragment.DialogActionListener callback = ActionDialogFragment.this.getListener();
                            if (callback != null) {
                                callback.onNegativeClick(ActionDialogFragment.this);
                            }

                        }
                    });
        } else if(Objects.equals(args != null ? args.get("act") : null, 3)) {
            // Act 3 shows an editable field. When the fragment has no activity the inflater stays
            // null, no view is inflated, and the dialog shows only its title and buttons.
            Activity activity = this.getActivity();
            LayoutInflater inflater;
            if (activity != null) {
                inflater = activity.getLayoutInflater();
            } else {
                inflater = null;
            }

            // The layout is inflated with a null root, so the layout's root element gets no parent
            // layout params until AlertDialog installs the view. The variable is final so the
            // positive-button handler can read the same view instance later.
            final View contentView = inflater != null ? inflater.inflate(R.layout.dialog_add_directory, null) : null;

            // Act 3 has no icon, unlike acts 0 to 2. Its negative label dialog_add_directory_nega
            // is reused as the cancel label by acts 5, 8 and 9.
            builder.setView(contentView).setTitle(R.string.dialog_add_directory_title)
                .setPositiveButton(R.string.dialog_add_directory_posi
                    ,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // The field is looked up and read inside the click, so the text is
                            // whatever the user typed when the button is pressed, not the text
                            // present when the dialog was built.
                            EditText editText = contentView != null ? contentView.findViewById(R.id.directory_title) : null;
                            CharSequence text = editText != null ? editText.getText() : null;
                            // Only length zero is rejected, with no trimming: a field holding two
                            // spaces has length 2 and is reported. Empty input sends no callback
                            // at all, neither onDirectoryAdded nor onNegativeClick, even though
                            // the dialog still closes.
                            if (text != null && text.length() != 0) {
                                ActionDialogFragment.DialogActionListener callback = ActionDialogFragment.this.getListener();
                                if (callback != null) {
                                    callback.onDirectoryAdded(ActionDialogFragment.this, text.toString());
                                }
                            }
                        }
                    }).setNegativeButton(R.string.dialog_add_directory_nega,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {

                            // The negative button reports only the click and never reads the
                            // field, so typed text is discarded.
                            ActionDialogFragment.DialogActionListener callback = ActionDialogFragment.this.getListener();
                            if (callback != null) {
                                callback.onNegativeClick(ActionDialogFragment.this);
                            }

                        }
                    });
        } else if(Objects.equals(args != null ? args.get("act") : null, 4)) {
            // Act 4 is a plain list with no buttons. Tapping a row closes the dialog and reports
            // the row's position, for example 0 for the array's first entry.
            builder.setTitle(R.string.dialog_edit_directory).setIcon(R.mipmap.ic_launcher_round).setItems(R.array.directory_edit_menu, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {

                        ActionDialogFragment.DialogActionListener callback = ActionDialogFragment.this.getListener();
                        if (callback != null) {
                            callback.onDirectoryMenuSelected(ActionDialogFragment.this, which);
                        }
                    }
                });
        } else if(Objects.equals(args != null ? args.get("act") : null, 5)) {
            // This reads the same arguments Bundle that drove the dispatch, so it is non-null
            // whenever this branch is reached.
            Bundle arguments = this.getArguments();
            // The untyped get accepts any stored type, and the result is turned into text only
            // when it is written into the field.
            Object directoryName = arguments != null ? arguments.get("directoryName") : null;
            Activity activity = this.getActivity();
            LayoutInflater inflater;
            if (activity != null) {
                inflater = activity.getLayoutInflater();
            } else {
                inflater = null;
            }

            final View contentView = inflater != null ? inflater.inflate(R.layout.dialog_add_directory, null) : null;

            // Pre-fill the current directory name
            EditText titleEdit = contentView != null ? contentView.findViewById(R.id.directory_title) : null;
            if (titleEdit != null) {
                // directoryName is typed Object, so String.valueOf(Object) is called. A missing
                // "directoryName" entry therefore fills the field with the four-character text
                // "null" rather than leaving it empty.
                titleEdit.setText(String.valueOf(directoryName));
            }

            // Act 5 reuses the act 3 layout and field id, but with its own title and positive
            // label and the onDirectoryRenamed callback. Its negative button is labelled with the
            // same string as act 3's.
            builder.setView(contentView).setTitle(R.string.dialog_edit_directory_title).setPositiveButton(R.string.dialog_edit_directory_posi
                ,
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {

                        // As in act 3, the field is read at click time and only non-empty text is
                        // forwarded. Clearing the field and pressing the positive button closes
                        // the dialog without any callback.
                        EditText editText = contentView != null ? contentView.findViewById(R.id.directory_title) : null;
                        CharSequence text = editText != null ? editText.getText() : null;
                        if (text != null && text.length() != 0) {
                            ActionDialogFragment.DialogActionListener callback = ActionDialogFragment.this.getListener();
                            if (callback != null) {
                                callback.onDirectoryRenamed(ActionDialogFragment.this, text.toString());
                            }
                        }
                    }
                }).setNegativeButton(R.string.dialog_add_directory_nega,
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // The negative button ignores any edit made to the pre-filled name.
                        ActionDialogFragment.DialogActionListener callback = ActionDialogFragment.this.getListener();
                        if (callback != null) {
                            callback.onNegativeClick(ActionDialogFragment.this);
                        }

                    }
                });

        } else if(Objects.equals(args != null ? args.get("act") : null, 6)) {
            Bundle arguments = this.getArguments();
            // getCharSequenceArray yields null both when the key is absent and when a value of
            // another type is stored under it.
            CharSequence[] directories = arguments != null ? arguments.getCharSequenceArray("directories") : null;
            // A missing array stops dialog creation with a NullPointerException.
            if (directories == null) {
                throw new NullPointerException();
            }

            // which indexes the array exactly as supplied, so the receiver must resolve it against
            // the same ordering. With directories {"A", "B", "C"}, tapping "C" reports 2. The
            // dialog closes on the tap and has no buttons.
            builder.setTitle(R.string.dialog_move_directory).setItems(directories, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    ActionDialogFragment.DialogActionListener callback = ActionDialogFragment.this.getListener();
                    if (callback != null) {
                        callback.onDirectorySelected(ActionDialogFragment.this, which);
                    }

                }
            });
        } else if(Objects.equals(args != null ? args.get("act") : null, 7)) {
            // Act 7 has no icon and reuses the positive and negative labels of act 1, with its own
            // dialog_delete_directory_* title and message.
            builder.setTitle(R.string.dialog_delete_directory_title).setMessage(R.string.dialog_delete_directory_msg).setPositiveButton(R.string.dialog_delete_posi, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        ActionDialogFragment.DialogActionListener callback = ActionDialogFragment.this.getListener();
                        if (callback != null) {
                            callback.onPositiveClick(ActionDialogFragment.this);
                        }

                    }
                }).setNegativeButton(R.string.dialog_delete_nega, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        ActionDialogFragment.DialogActionListener callback = ActionDialogFragment.this.getListener();
                        if (callback != null) {
                            callback.onNegativeClick(ActionDialogFragment.this);
                        }

                    }
                });
        } else if(Objects.equals(args != null ? args.get("act") : null, 8)) {
            // act 8: the nine-color picker. The color tiles are plain ImageButtons inside the
            // custom view, not dialog buttons, so tapping one does not close the dialog by itself.
            // Each handler reports the color and then calls dismiss().
            Activity activity = this.getActivity();
            LayoutInflater inflater;
            if (activity != null) {
                inflater = activity.getLayoutInflater();
            } else {
                inflater = null;
            }

            // The tile handlers never read the view, so unlike acts 3, 5 and 13 it does not need
            // to be final.
            View contentView = inflater != null ? inflater.inflate(R.layout.dialog_select_color, null) : null;

            // Each lookup depends on the view being present. A null view, or an id absent from the
            // layout, leaves that tile as null, and its guarded block below attaches no handler,
            // so tapping it does nothing.
            ImageButton whiteButton = contentView != null ? contentView.findViewById(R.id.color_button_white) : null;
            ImageButton grayButton = contentView != null ? contentView.findViewById(R.id.color_button_gray) : null;
            ImageButton blackButton = contentView != null ? contentView.findViewById(R.id.color_button_black) : null;
            ImageButton pinkButton = contentView != null ? contentView.findViewById(R.id.color_button_pink) : null;
            ImageButton blueButton = contentView != null ? contentView.findViewById(R.id.color_button_blue) : null;
            ImageButton greenButton = contentView != null ? contentView.findViewById(R.id.color_button_green) : null;
            ImageButton yellowButton = contentView != null ? contentView.findViewById(R.id.color_button_yellow) : null;
            ImageButton orangeButton = contentView != null ? contentView.findViewById(R.id.color_button_orange) : null;
            ImageButton purpleButton = contentView != null ? contentView.findViewById(R.id.color_button_purple) : null;

            if (whiteButton != null) {
                whiteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        ActionDialogFragment.DialogActionListener callback = ActionDialogFragment.this.getListener();
                        if (callback != null) {
                            // The code is handed over as this exact literal string, and the other
                            // tiles differ only in their literal.
                            callback.onColorSelected(ActionDialogFragment.this, "#FFFFFF");
                        }

                        // dismiss() runs whether or not a listener was present, so a tile tap
                        // always closes the dialog even when the color goes nowhere.
                        ActionDialogFragment.this.dismiss();
                    }
                });
            }

            if (grayButton != null) {
                grayButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        ActionDialogFragment.DialogActionListener callback = ActionDialogFragment.this.getListener();
                        if (callback != null) {
                            callback.onColorSelected(ActionDialogFragment.this, "#999999");
                        }

                        // Same report-then-dismiss order as the first tile, so the receiver
                        // handles the color while the fragment is still being dismissed.
                        ActionDialogFragment.this.dismiss();
                    }
                });
            }

            if (blackButton != null) {
                blackButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        ActionDialogFragment.DialogActionListener callback = ActionDialogFragment.this.getListener();
                        if (callback != null) {
                            callback.onColorSelected(ActionDialogFragment.this, "#000000");
                        }

                        ActionDialogFragment.this.dismiss();
                    }
                });
            }

            if (yellowButton != null) {
                yellowButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        ActionDialogFragment.DialogActionListener callback = ActionDialogFragment.this.getListener();
                        if (callback != null) {
                            callback.onColorSelected(ActionDialogFragment.this, "#FFF462");
                        }

                        ActionDialogFragment.this.dismiss();
                    }
                });
            }

            if (orangeButton != null) {
                orangeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        ActionDialogFragment.DialogActionListener callback = ActionDialogFragment.this.getListener();
                        if (callback != null) {
                            callback.onColorSelected(ActionDialogFragment.this, "#F8B862");
                        }

                        ActionDialogFragment.this.dismiss();
                    }
                });
            }

            if (pinkButton != null) {
                pinkButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        ActionDialogFragment.DialogActionListener callback = ActionDialogFragment.this.getListener();
                        if (callback != null) {
                            callback.onColorSelected(ActionDialogFragment.this, "#EF857D");
                        }

                        ActionDialogFragment.this.dismiss();
                    }
                });
            }

            if (greenButton != null) {
                greenButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        ActionDialogFragment.DialogActionListener callback = ActionDialogFragment.this.getListener();
                        if (callback != null) {
                            callback.onColorSelected(ActionDialogFragment.this, "#89C997");
                        }

                        ActionDialogFragment.this.dismiss();
                    }
                });
            }

            if (blueButton != null) {
                blueButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        ActionDialogFragment.DialogActionListener callback = ActionDialogFragment.this.getListener();
                        if (callback != null) {
                            callback.onColorSelected(ActionDialogFragment.this, "#A0D8EF");
                        }

                        ActionDialogFragment.this.dismiss();
                    }
                });
            }

            if (purpleButton != null) {
                purpleButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        ActionDialogFragment.DialogActionListener callback = ActionDialogFragment.this.getListener();
                        if (callback != null) {
                            callback.onColorSelected(ActionDialogFragment.this, "#9B72B0");
                        }

                        ActionDialogFragment.this.dismiss();
                    }
                });
            }

            // Act 8 adds only a negative button. Choosing a color happens through the tiles, so
            // there is no positive button.
            builder.setView(contentView).setTitle(R.string.dialog_select_color_title).setNegativeButton(R.string.dialog_add_directory_nega, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    ActionDialogFragment.DialogActionListener callback = ActionDialogFragment.this.getListener();
                    if (callback != null) {
                        callback.onNegativeClick(ActionDialogFragment.this);
                    }
                }
            });
        } else if(Objects.equals(args != null ? args.get("act") : null, 9)) {
            Activity activity = this.getActivity();
            LayoutInflater inflater;
            if (activity != null) {
                inflater = activity.getLayoutInflater();
            } else {
                inflater = null;
            }

            // Act 9 inflates a different layout. Besides the nine tile ids used in act 8 it looks
            // up seven more, sixteen in all.
            View contentView = inflater != null ? inflater.inflate(R.layout.dialog_select_color_premium, null) : null;

            // The nine ids that act 8 also uses report the same literal strings here as there, so
            // either picker gives the receiver identical codes for those tiles.
            ImageButton whiteButton = contentView != null ? contentView.findViewById(R.id.color_button_white) : null;
            ImageButton grayButton = contentView != null ? contentView.findViewById(R.id.color_button_gray) : null;
            ImageButton gray2Button = contentView != null ? contentView.findViewById(R.id.color_button_gray2) : null;
            ImageButton blackButton = contentView != null ? contentView.findViewById(R.id.color_button_black) : null;
            ImageButton brownButton = contentView != null ? contentView.findViewById(R.id.color_button_brown) : null;
            ImageButton brown2Button = contentView != null ? contentView.findViewById(R.id.color_button_brown2) : null;
            ImageButton pinkButton = contentView != null ? contentView.findViewById(R.id.color_button_pink) : null;
            ImageButton redButton = contentView != null ? contentView.findViewById(R.id.color_button_red) : null;
            ImageButton blueButton = contentView != null ? contentView.findViewById(R.id.color_button_blue) : null;
            ImageButton blue2Button = contentView != null ? contentView.findViewById(R.id.color_button_blue2) : null;
            ImageButton greenButton = contentView != null ? contentView.findViewById(R.id.color_button_green) : null;
            ImageButton green2Button = contentView != null ? contentView.findViewById(R.id.color_button_green2) : null;
            ImageButton yellowButton = contentView != null ? contentView.findViewById(R.id.color_button_yellow) : null;
            ImageButton orangeButton = contentView != null ? contentView.findViewById(R.id.color_button_orange) : null;
            ImageButton purpleButton = contentView != null ? contentView.findViewById(R.id.color_button_purple) : null;
            ImageButton purple2Button = contentView != null ? contentView.findViewById(R.id.color_button_purple2) : null;

            // A tile absent from the premium layout is skipped just as in act 8. Every handler
            // reports first and calls dismiss() second.
            if (whiteButton != null) {
                whiteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        ActionDialogFragment.DialogActionListener callback = ActionDialogFragment.this.getListener();
                        if (callback != null) {
                            callback.onColorSelected(ActionDialogFragment.this, "#FFFFFF");
                        }

                        ActionDialogFragment.this.dismiss();
                    }
                });
            }

            if (grayButton != null) {
                grayButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        ActionDialogFragment.DialogActionListener callback = ActionDialogFragment.this.getListener();
                        if (callback != null) {
                            callback.onColorSelected(ActionDialogFragment.this, "#999999");
                        }

                        ActionDialogFragment.this.dismiss();
                    }
                });
            }

            // This is the first of the seven tiles found only in act 9. Its handler follows the
            // same pattern as the shared tiles, with its own literal.
            if (gray2Button != null) {
                gray2Button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        ActionDialogFragment.DialogActionListener callback = ActionDialogFragment.this.getListener();
                        if (callback != null) {
                            callback.onColorSelected(ActionDialogFragment.this, "#555555");
                        }

                        ActionDialogFragment.this.dismiss();
                    }
                });
            }

            if (blackButton != null) {
                blackButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        ActionDialogFragment.DialogActionListener callback = ActionDialogFragment.this.getListener();
                        if (callback != null) {
                            callback.onColorSelected(ActionDialogFragment.this, "#000000");
                        }

                        ActionDialogFragment.this.dismiss();
                    }
                });
            }

            if (brownButton != null) {
                brownButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        ActionDialogFragment.DialogActionListener callback = ActionDialogFragment.this.getListener();
                        if (callback != null) {
                            callback.onColorSelected(ActionDialogFragment.this, "#928178");
                        }

                        ActionDialogFragment.this.dismiss();
                    }
                });
            }

            if (brown2Button != null) {
                brown2Button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        ActionDialogFragment.DialogActionListener callback = ActionDialogFragment.this.getListener();
                        if (callback != null) {
                            callback.onColorSelected(ActionDialogFragment.this, "#543F32");
                        }

                        ActionDialogFragment.this.dismiss();
                    }
                });
            }

            if (yellowButton != null) {
                yellowButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        ActionDialogFragment.DialogActionListener callback = ActionDialogFragment.this.getListener();
                        if (callback != null) {
                            callback.onColorSelected(ActionDialogFragment.this, "#FFF462");
                        }

                        ActionDialogFragment.this.dismiss();
                    }
                });
            }

            if (orangeButton != null) {
                orangeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        ActionDialogFragment.DialogActionListener callback = ActionDialogFragment.this.getListener();
                        if (callback != null) {
                            callback.onColorSelected(ActionDialogFragment.this, "#F8B862");
                        }

                        ActionDialogFragment.this.dismiss();
                    }
                });
            }

            if (pinkButton != null) {
                pinkButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        ActionDialogFragment.DialogActionListener callback = ActionDialogFragment.this.getListener();
                        if (callback != null) {
                            callback.onColorSelected(ActionDialogFragment.this, "#EF857D");
                        }

                        ActionDialogFragment.this.dismiss();
                    }
                });
            }

            // The red tile has no counterpart in act 8, so this string can only arrive from act 9.
            if (redButton != null) {
                redButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        ActionDialogFragment.DialogActionListener callback = ActionDialogFragment.this.getListener();
                        if (callback != null) {
                            callback.onColorSelected(ActionDialogFragment.this, "#C9171E");
                        }

                        ActionDialogFragment.this.dismiss();
                    }
                });
            }

            if (greenButton != null) {
                greenButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        ActionDialogFragment.DialogActionListener callback = ActionDialogFragment.this.getListener();
                        if (callback != null) {
                            callback.onColorSelected(ActionDialogFragment.this, "#89C997");
                        }

                        ActionDialogFragment.this.dismiss();
                    }
                });
            }

            if (green2Button != null) {
                green2Button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        ActionDialogFragment.DialogActionListener callback = ActionDialogFragment.this.getListener();
                        if (callback != null) {
                            callback.onColorSelected(ActionDialogFragment.this, "#007B43");
                        }

                        ActionDialogFragment.this.dismiss();
                    }
                });
            }

            if (blueButton != null) {
                blueButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        ActionDialogFragment.DialogActionListener callback = ActionDialogFragment.this.getListener();
                        if (callback != null) {
                            callback.onColorSelected(ActionDialogFragment.this, "#A0D8EF");
                        }

                        ActionDialogFragment.this.dismiss();
                    }
                });
            }

            if (blue2Button != null) {
                blue2Button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        ActionDialogFragment.DialogActionListener callback = ActionDialogFragment.this.getListener();
                        if (callback != null) {
                            callback.onColorSelected(ActionDialogFragment.this, "#192F60");
                        }

                        ActionDialogFragment.this.dismiss();
                    }
                });
            }

            if (purpleButton != null) {
                purpleButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        ActionDialogFragment.DialogActionListener callback = ActionDialogFragment.this.getListener();
                        if (callback != null) {
                            callback.onColorSelected(ActionDialogFragment.this, "#9B72B0");
                        }

                        ActionDialogFragment.this.dismiss();
                    }
                });
            }

            if (purple2Button != null) {
                purple2Button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        ActionDialogFragment.DialogActionListener callback = ActionDialogFragment.this.getListener();
                        if (callback != null) {
                            callback.onColorSelected(ActionDialogFragment.this, "#460E44");
                        }

                        ActionDialogFragment.this.dismiss();
                    }
                });
            }

            // As in act 8, the only dialog button is cancel, which reports onNegativeClick and
            // passes no color.
            builder.setView(contentView).setTitle(R.string.dialog_select_color_title).setNegativeButton(R.string.dialog_add_directory_nega, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    ActionDialogFragment.DialogActionListener callback = ActionDialogFragment.this.getListener();
                    if (callback != null) {
                        callback.onNegativeClick(ActionDialogFragment.this);
                    }
                }
            });
        } else if(Objects.equals(args != null ? args.get("act") : null, 10)) {
            // Act 10 is the only three-button variant. Positive, neutral and negative each go to
            // their own callback, and all three close the dialog.
            builder.setTitle(R.string.dialog_review_title).setMessage(R.string.dialog_review_msg).setIcon(R.mipmap.ic_launcher_round).setPositiveButton(R.string.dialog_review_posi, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {

                    ActionDialogFragment.DialogActionListener callback = ActionDialogFragment.this.getListener();
                    if (callback != null) {
                        callback.onPositiveClick(ActionDialogFragment.this);
                    }

                }
            }).setNeutralButton(R.string.dialog_review_neu, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {

                    ActionDialogFragment.DialogActionListener callback = ActionDialogFragment.this.getListener();
                    if (callback != null) {
                        callback.onNeutralClick(ActionDialogFragment.this);
                    }

                }
            }).setNegativeButton(R.string.dialog_review_nega, new DialogInterface.OnClickListener() {

                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    ActionDialogFragment.DialogActionListener callback = ActionDialogFragment.this.getListener();
                    if (callback != null) {
                        callback.onNegativeClick(ActionDialogFragment.this);
                    }

                }
            });
        } else if(Objects.equals(args != null ? args.get("act") : null, 11)) {
            // Act 11 is a button-less list from R.array.trash_menu. A tap closes the dialog and
            // reports the row position.
            builder.setTitle(R.string.dialog_trash).setIcon(R.mipmap.ic_launcher_round).setItems(R.array.trash_menu, new DialogInterface.OnClickListener() {

                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    ActionDialogFragment.DialogActionListener callback = ActionDialogFragment.this.getListener();
                    if (callback != null) {
                        callback.onTrashMenuSelected(ActionDialogFragment.this, which);
                    }
                }

            });
        } else if(Objects.equals(args != null ? args.get("act") : null, 12)) {
            // Act 12 is a confirmation that reuses act 1's positive and negative labels under the
            // dialog_delete_trash_all title and message.
            builder.setTitle(R.string.dialog_delete_trash_all).setMessage(R.string.dialog_delete_trash_all_msg).setIcon(R.mipmap.ic_launcher_round).setPositiveButton(R.string.dialog_delete_posi, new DialogInterface.OnClickListener() {

                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    ActionDialogFragment.DialogActionListener callback = ActionDialogFragment.this.getListener();
                    if (callback != null) {
                        callback.onPositiveClick(ActionDialogFragment.this);
                    }
                }

            }).setNegativeButton(R.string.dialog_delete_nega, new DialogInterface.OnClickListener() {

                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    ActionDialogFragment.DialogActionListener callback = ActionDialogFragment.this.getListener();
                    if (callback != null) {
                        callback.onNegativeClick(ActionDialogFragment.this);
                    }
                }

            });
        } else if(Objects.equals(args != null ? args.get("act") : null, 13)) {
            Activity activity = this.getActivity();
            LayoutInflater inflater;
            if (activity != null) {
                inflater = activity.getLayoutInflater();
            } else {
                inflater = null;
            }

            // Act 13 inflates its own layout, and the handler below looks for an edit_user_id
            // field in it. As in act 3, a missing activity leaves the dialog with no field.
            final View contentView = inflater != null ? inflater.inflate(R.layout.dialog_move_code, null) : null;

            builder.setView(contentView).setTitle(R.string.user_id_change).setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    // The same rule as the directory dialogs applies: only non-empty text, read at
                    // click time and untrimmed, reaches onUserIdEntered. Empty input closes the
                    // dialog without any callback.
                    EditText editText = contentView != null ? contentView.findViewById(R.id.edit_user_id) : null;
                    CharSequence text = editText != null ? editText.getText() : null;
                    if (text != null && text.length() != 0) {
                        ActionDialogFragment.DialogActionListener callback = ActionDialogFragment.this.getListener();
                        if (callback != null) {
                            callback.onUserIdEntered(ActionDialogFragment.this, text.toString());
                        }
                    }
                }
            }).setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    // The cancel button reports only the click; any typed text is not passed on.
                    ActionDialogFragment.DialogActionListener callback = ActionDialogFragment.this.getListener();
                    if (callback != null) {
                        callback.onNegativeClick(ActionDialogFragment.this);
                    }
                }
            });
        } else if(Objects.equals(args != null ? args.get("act") : null, 14)) {
            // Acts 14, 15 and 16 share one shape: a title and a message with OK and cancel buttons
            // that report through onPositiveClick and onNegativeClick. Only the string resources
            // differ.
            builder.setTitle(R.string.button_move_account_code).setMessage(R.string.hint_move_account_code).setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    ActionDialogFragment.DialogActionListener callback = ActionDialogFragment.this.getListener();
                    if (callback != null) {
                        callback.onPositiveClick(ActionDialogFragment.this);
                    }

                }
            }).setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    ActionDialogFragment.DialogActionListener callback = ActionDialogFragment.this.getListener();
                    if (callback != null) {
                        callback.onNegativeClick(ActionDialogFragment.this);
                    }

                }
            });
        } else if(Objects.equals(args != null ? args.get("act") : null, 15)) {
            // Act 15 uses the button_cloud_backup title and the dialog_cloud_backup_hint message.
            builder.setTitle(R.string.button_cloud_backup).setMessage(R.string.dialog_cloud_backup_hint).setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    ActionDialogFragment.DialogActionListener callback = ActionDialogFragment.this.getListener();
                    if (callback != null) {
                        callback.onPositiveClick(ActionDialogFragment.this);
                    }

                }
            }).setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {

                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    ActionDialogFragment.DialogActionListener callback = ActionDialogFragment.this.getListener();
                    if (callback != null) {
                        callback.onNegativeClick(ActionDialogFragment.this);
                    }

                }
            });
        } else if(Objects.equals(args != null ? args.get("act") : null, 16)) {
            // Act 16 uses the button_cloud_restore title and the dialog_cloud_restore_hint
            // message.
            builder.setTitle(R.string.button_cloud_restore).setMessage(R.string.dialog_cloud_restore_hint).setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {

                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    ActionDialogFragment.DialogActionListener callback = ActionDialogFragment.this.getListener();
                    if (callback != null) {
                        callback.onPositiveClick(ActionDialogFragment.this);
                    }

                }
            }).setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {

                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    ActionDialogFragment.DialogActionListener callback = ActionDialogFragment.this.getListener();
                    if (callback != null) {
                        callback.onNegativeClick(ActionDialogFragment.this);
                    }

                }
            });
        } else if(Objects.equals(args != null ? args.get("act") : null, 17)) {
            // Act 17 sets only a positive button, so OK is its only callback. No variant reports a
            // close by back press or outside touch, because nothing in this class listens for
            // cancellation.
            builder.setTitle(R.string.dialog_member_only_title).setMessage(R.string.dialog_member_only).setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {

                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    ActionDialogFragment.DialogActionListener callback = ActionDialogFragment.this.getListener();
                    if (callback != null) {
                        callback.onPositiveClick(ActionDialogFragment.this);
                    }

                }
            });
        }
        // For an unmatched or missing act this returns a dialog with no title, message, view or
        // buttons, because no branch touched the builder.
        return builder.create();
    }

}
