/*
 * Feeds a RecyclerView with one card per volume, then a text footer and a blank footer, and can
 * splice an app-rating prompt card into the volume list. setVolumes builds the list, inserting the
 * prompt when the rate manager asks for it, and notifies the view. getItemViewType and
 * onCreateViewHolder then pick a holder for each row, and each holder's bind fills its views.
 * Volume cards set up their buttons from the volume type, whether that type is allowed, whether
 * the volume is mountable and the current TypeFilter, and pass clicks to a weakly held
 * VolumeActionListener. A click records which control was pressed at which position, so the next
 * bind of that row can give focus back to it.
 */
package com.torvibex.tcplugins_ntfs_rp.screen;

import apprate.AppRateDialogHost;
import apprate.AppRateManager;

import app.main.TypeFilter;
import app.util.AppUtils;

import volume.VolumeInfo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.cardview.widget.CardView;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.torvibex.tcplugins_ntfs_rp.ColorIds;
import com.torvibex.tcplugins_ntfs_rp.DrawableIds;
import com.torvibex.tcplugins_ntfs_rp.LayoutIds;
import com.torvibex.tcplugins_ntfs_rp.RootActivity;
import com.torvibex.tcplugins_ntfs_rp.StringIds;
import com.torvibex.tcplugins_ntfs_rp.ViewIds;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class VolumeListAdapter extends RecyclerView.Adapter<VolumeListAdapter.BaseViewHolder> {
    /**
     * Identifies which control of a card should get focus back on the next bind. Click handlers
     * store it in focusTarget and requestPendingFocus reads it.
     */
    private static final int FOCUS_SELECT_BUTTON = 0;
    private static final int FOCUS_NO_BUTTON = 1;
    private static final int FOCUS_OK_BUTTON = 2;
    private static final int FOCUS_CARD = 3;

    /**
     * View types returned by getItemViewType: volume or prompt cards first, then one text footer,
     * then one blank footer.
     */
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_FOOTER = 1;
    private static final int TYPE_BLANK_FOOTER = 2;

    // Footer and blank footer rows shown after the volumes
    private static final int EXTRA_ITEMS_COUNT = 2;

    private final Context context;
    /**
     * Held weakly so the adapter does not keep the listener alive. Every handler checks for null
     * and silently drops the click once the listener is gone.
     */
    private final WeakReference<VolumesFragment.VolumeActionListener> listenerRef;
    /**
     * Consulted only for allowed, non-mountable volumes, to decide whether the OK button is
     * enabled. setFilter replaces it.
     */
    private TypeFilter filter = TypeFilter.acceptNone;
    /**
     * Never null, because setVolumes stores either an empty list or an unmodifiable view. That
     * keeps size() safe in getItemCount and getItemViewType.
     */
    private List<VolumeInfo> items = Collections.emptyList();
    /**
     * focusTarget, pendingPosition and focusPending form a one-shot request. A click sets all
     * three, and requestPendingFocus consumes it when the same adapter position is bound again.
     */
    private int focusTarget;
    private int pendingPosition;
    /**
     * Passed to AppUtils.openPlayStore when the referral button is clicked.
     */
    private final String referralUrl = "com.torvibex.tcplugins_ntfs_rp&referrer=utm_source%3Dsafenablerapp%26utm_medium%3Dvolumespagebanner";
    private boolean focusPending;

    VolumeListAdapter(Context context, VolumesFragment.VolumeActionListener listener) {
        listenerRef = new WeakReference<>(listener);
        this.context = context;
    }

    /**
     * Maps the volume type to the icon's background colour. HFS and APFS share one colour, and any
     * other type, including unknown, gets the default colour.
     */
    private int backgroundResource(VolumeInfo volume) {
        switch (volume.getType()) {
            case VOLUME_EXTFS:
                return ColorIds.extfsBackground;
            case VOLUME_FAT:
                return ColorIds.fatBackground;
            case VOLUME_NTFS:
                return ColorIds.ntfsBackground;
            case VOLUME_HFS:
                return ColorIds.hfsBackground;
            case VOLUME_APFS:
                return ColorIds.hfsBackground;
            case VOLUME_EXFAT:
                return ColorIds.exfatBackground;
            default:
                return ColorIds.defaultBackground;
        }
    }

    /**
     * Same mapping as backgroundResource but for the icon drawable, with APFS reusing the HFS
     * icon.
     */
    private int iconResource(VolumeInfo volume) {
        switch (volume.getType()) {
            case VOLUME_EXTFS:
                return DrawableIds.extfsIcon;
            case VOLUME_FAT:
                return DrawableIds.fatIcon;
            case VOLUME_NTFS:
                return DrawableIds.ntfsIcon;
            case VOLUME_HFS:
                return DrawableIds.hfsIcon;
            case VOLUME_APFS:
                return DrawableIds.hfsIcon;
            case VOLUME_EXFAT:
                return DrawableIds.exfatIcon;
            default:
                return DrawableIds.defaultIcon;
        }
    }

    /**
     * Called near the end of every ordinary volume bind, and only the first bind of the matching
     * position acts because the flag is cleared before focusing. For example, after the No button
     * at position 2 is clicked, binding position 0 does nothing and binding position 2 focuses
     * noButton.
     */
    private void requestPendingFocus(VolumeViewHolder holder, int position) {
        if (focusPending && pendingPosition == position) {
            focusPending = false;
            if (FOCUS_OK_BUTTON == focusTarget) {
                holder.okButton.requestFocus();
            } else if (FOCUS_NO_BUTTON == focusTarget) {
                holder.noButton.requestFocus();
            } else if (FOCUS_SELECT_BUTTON == focusTarget) {
                holder.selectButton.requestFocus();
            } else if (FOCUS_CARD == focusTarget) {
                holder.card.requestFocus();
            }
        }
    }

    /**
     * Setup for cards of unknown type. Only the select button is usable, while OK and No keep
     * their inactive text and background and cannot take focus.
     */
    private void bindVolumeActions(final VolumeViewHolder holder, final int position) {
        holder.selectButton.setVisibility(View.VISIBLE);
        holder.okButton.setEnabled(false);
        holder.okButton.setFocusable(false);
        holder.okButton.setText(StringIds.okButtonText);
        holder.okButton.setBackgroundResource(DrawableIds.okButtonBackground);
        holder.noButton.setEnabled(false);
        holder.noButton.setFocusable(false);
        holder.noButton.setText(StringIds.noButtonText);
        holder.noButton.setBackgroundResource(DrawableIds.noButtonBackground);

        holder.selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Records the refocus request before notifying the listener, so a rebind that
                // follows can restore focus to this button.
                focusTarget = FOCUS_SELECT_BUTTON;
                pendingPosition = position;
                focusPending = true;
                VolumesFragment.VolumeActionListener listener = listenerRef.get();
                if (listener != null) listener.onVolumeLongClicked(holder.volume);
            }
        });

        // D-pad center on the card hands focus to the select button. Returning false leaves the
        // key event unconsumed, so normal handling still runs.
        holder.card.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                    holder.selectButton.requestFocus();
                }
                return false;
            }
        });

        // Every direction from the select button leads back to the card, so D-pad focus moves only
        // between these two views.
        holder.selectButton.setNextFocusRightId(holder.card.getId());
        holder.selectButton.setNextFocusLeftId(holder.card.getId());
        holder.selectButton.setNextFocusUpId(holder.card.getId());
        holder.selectButton.setNextFocusDownId(holder.card.getId());
    }

    /**
     * Setup for cards of a known type, where isVolumeAllowed comes from AppUtils.isVolumeAllowed
     * in bind. When the type is not allowed, only the contacts link and referral button are
     * navigable. When it is allowed, OK and No are enabled according to mountability and the
     * filter.
     */
    private void bindAvailability(final VolumeViewHolder holder, final int position, boolean isVolumeAllowed) {
        holder.selectButton.setVisibility(View.GONE);
        if (!isVolumeAllowed) {
            // The contacts link is made focusable only in this branch, so D-pad users can reach it
            // from the card.
            holder.contactsLink.setFocusable(true);
            holder.card.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                        holder.contactsLink.requestFocus();
                    }
                    return false;
                }
            });

            holder.referralButton.setNextFocusRightId(holder.card.getId());
            holder.referralButton.setNextFocusLeftId(holder.card.getId());
            holder.referralButton.setNextFocusUpId(holder.card.getId());
            // Down from the referral button reaches the contacts link, and every other direction
            // from either view returns to the card.
            holder.referralButton.setNextFocusDownId(holder.contactsLink.getId());

            holder.contactsLink.setNextFocusRightId(holder.card.getId());
            holder.contactsLink.setNextFocusLeftId(holder.card.getId());
            holder.contactsLink.setNextFocusUpId(holder.card.getId());
            holder.contactsLink.setNextFocusDownId(holder.card.getId());
        } else {
            holder.contactsLink.setFocusable(false);

            // Registered for every allowed volume, but it can fire only when the branches below
            // leave okButton enabled.
            holder.okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    focusTarget = FOCUS_OK_BUTTON;
                    pendingPosition = position;
                    focusPending = true;
                    VolumesFragment.VolumeActionListener listener = listenerRef.get();
                    if (listener != null) listener.onVolumeDetached(holder.volume);
                }
            });

            // Mountable volumes get both buttons active. OK reports onVolumeDetached and No
            // reports onVolumeClicked.
            if (holder.volume.isMountable()) {
                holder.okButton.setEnabled(true);
                holder.okButton.setFocusable(true);
                holder.okButton.setText(StringIds.okButtonActiveText);
                holder.okButton.setBackgroundResource(DrawableIds.okButtonActiveBackground);
                holder.noButton.setEnabled(true);
                holder.noButton.setFocusable(true);
                holder.noButton.setText(StringIds.noButtonText);
                holder.noButton.setBackgroundResource(DrawableIds.noButtonBackground);

                holder.noButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        focusTarget = FOCUS_NO_BUTTON;
                        pendingPosition = position;
                        focusPending = true;
                        VolumesFragment.VolumeActionListener listener = listenerRef.get();
                        if (listener != null) listener.onVolumeClicked(holder.volume);
                    }
                });

                // Center on the card goes to noButton first. From there, right reaches okButton
                // and the other directions return to the card.
                holder.card.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                            holder.noButton.requestFocus();
                        }
                        return false;
                    }
                });

                holder.okButton.setNextFocusRightId(holder.card.getId());
                holder.okButton.setNextFocusLeftId(holder.noButton.getId());
                holder.okButton.setNextFocusUpId(holder.card.getId());
                holder.okButton.setNextFocusDownId(holder.card.getId());

                holder.noButton.setNextFocusRightId(holder.okButton.getId());
                holder.noButton.setNextFocusLeftId(holder.card.getId());
                holder.noButton.setNextFocusUpId(holder.card.getId());
                holder.noButton.setNextFocusDownId(holder.card.getId());
            } else {
                // Non-mountable volumes: OK is usable only when the current filter matches the
                // volume. No is disabled and its listener removed.
                boolean isFilterAllowed = filter.matches(holder.volume);
                holder.okButton.setEnabled(isFilterAllowed);
                holder.okButton.setFocusable(isFilterAllowed);
                holder.okButton.setText(StringIds.okButtonText);
                holder.okButton.setBackgroundResource(DrawableIds.okButtonBackground);

                holder.noButton.setEnabled(false);
                holder.noButton.setFocusable(false);
                holder.noButton.setText(StringIds.noButtonText);
                holder.noButton.setBackgroundResource(DrawableIds.noButtonBackground);
                holder.noButton.setOnClickListener(null);

                // When the filter rejects the volume, this branch sets no card key listener or
                // focus path. bind has already cleared the old key listener, so the card keeps
                // default D-pad handling.
                if (isFilterAllowed) {
                    holder.card.setOnKeyListener(new View.OnKeyListener() {
                        @Override
                        public boolean onKey(View v, int keyCode, KeyEvent event) {
                            if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                                holder.okButton.requestFocus();
                            }
                            return false;
                        }
                    });

                    holder.okButton.setNextFocusRightId(holder.card.getId());
                    holder.okButton.setNextFocusLeftId(holder.card.getId());
                    holder.okButton.setNextFocusUpId(holder.card.getId());
                    holder.okButton.setNextFocusDownId(holder.card.getId());
                }
            }
        }
    }

    /**
     * Returns null outside the volume range, including both footer positions. With three items,
     * positions 3 and 4 give null.
     */
    VolumeInfo getItem(int position) {
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        // Each holder type decides its own content through its bind override.
        holder.bind(position);
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType comes from getItemViewType, so any value other than item or footer selects the
        // blank footer layout.
        int layout = viewType == TYPE_ITEM
                ? LayoutIds.volumeItem
                : (viewType == TYPE_FOOTER ? LayoutIds.footerItem : LayoutIds.blankFooterItem);
        View v = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        BaseViewHolder holder = null;
        if (viewType == TYPE_ITEM) {
            // Only volume cards get an elevation, 2dp converted to pixels with the display
            // density.
            ViewCompat.setElevation(v, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, parent.getResources().getDisplayMetrics()));
            holder = new VolumeViewHolder(context, v);
        } else if (viewType == TYPE_FOOTER) {
            holder = new FooterTextViewHolder(v);
        } else {
            holder = new BlankViewHolder(v);
        }
        return holder;
    }

    /**
     * Replaces the whole list and redraws every row. A null or empty list makes the adapter show
     * no rows at all, footers included.
     */
    void setVolumes(List<VolumeInfo> volumes) {
        // Insert the app-rate prompt at its configured position, moving the displaced volume to the end
        if (volumes != null && volumes.size() > 0 && AppRateManager.getInstance(context).shouldShowAppRate()) {
            // The rate manager's request count goes up each time the prompt is inserted, so
            // repeated setVolumes calls count repeatedly.
            AppRateManager.getInstance(context).incrementRequestNumber();
            int displayOrder = AppRateManager.getDisplayOrder();
            // Works on a copy so the insertion does not change the caller's list.
            List<VolumeInfo> appVolumes = new ArrayList<>(volumes);
            // Example: with volumes [A, B, C] and displayOrder 1, B is first appended, giving [A,
            // B, C, B], then index 1 is overwritten, giving [A, prompt, C, B]. With displayOrder 3
            // or more, or a negative one, the prompt is simply appended: [A, B, C, prompt].
            if (displayOrder >= 0) {
                if (appVolumes.size() <= displayOrder) {
                    appVolumes.add(new AppRateDialogHost());
                } else {
                    appVolumes.add(appVolumes.get(displayOrder));
                    appVolumes.set(displayOrder, new AppRateDialogHost());
                }
            } else {
                appVolumes.add(new AppRateDialogHost());
            }
            volumes = appVolumes;
        }

        // unmodifiableList wraps without copying. When no prompt was inserted, the caller's own
        // list backs items, so changing that list later needs another setVolumes call to keep rows
        // consistent.
        items = volumes == null ? Collections.<VolumeInfo>emptyList() : Collections.unmodifiableList(volumes);
        notifyDataSetChanged();
    }

    /**
     * Does not notify the view, so rows reflect the new filter only once they are bound again.
     */
    void setFilter(TypeFilter filter) {
        this.filter = filter;
    }

    @Override
    public int getItemCount() {
        // Adds the two footer rows only when there is at least one item: 3 items give 5 rows, 0
        // items give 0.
        return items.size() > 0 ? items.size() + EXTRA_ITEMS_COUNT : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // With n items, positions 0 to n-1 are cards, n is the text footer and n+1 is the blank
        // footer.
        if (position < items.size()) return TYPE_ITEM;
        else if (position == items.size()) return TYPE_FOOTER;
        else return TYPE_BLANK_FOOTER;
    }

    /**
     * Holder for one card, used both for real volumes and for the rating prompt. Views are looked
     * up once here and fully reconfigured on each bind, because holders are recycled across items.
     */
    private class VolumeViewHolder extends BaseViewHolder {
        final View mountedGroup;
        final View unmountedGroup;
        final View divider;
        final TextView contactsLink;
        final TextView footerText;
        final TextView nameText;
        final TextView typeText;
        final TextView sizeText;
        final ImageView iconView;
        final Button okButton;
        final Button noButton;
        final Button referralButton;
        final AppCompatImageButton selectButton;
        final CardView card;
        /**
         * The item most recently bound to this holder; click handlers pass it to the listener.
         */
        VolumeInfo volume;

        VolumeViewHolder(final Context context, View view) {
            super(view);
            card = view.findViewById(ViewIds.card);
            nameText = view.findViewById(ViewIds.nameText);
            typeText = view.findViewById(ViewIds.typeText);
            sizeText = view.findViewById(ViewIds.sizeText);
            iconView = view.findViewById(ViewIds.icon);
            okButton = view.findViewById(ViewIds.okButton);
            noButton = view.findViewById(ViewIds.noButton);
            selectButton = view.findViewById(ViewIds.selectButton);
            mountedGroup = view.findViewById(ViewIds.mountedGroup);
            unmountedGroup = view.findViewById(ViewIds.unmountedGroup);
            contactsLink = view.findViewById(ViewIds.contactsLink);
            // The contacts action starts only when the adapter's context is an Activity; otherwise
            // the click does nothing.
            View.OnClickListener l = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (context instanceof Activity)
                        AppUtils.startPendingResultSimple((Activity) context, "ACTION_VOLUME_CONTACTS_IS_CLICKED",
                                RootActivity.themeRequestCode, new Bundle(), false);
                }
            };
            // When AppUtils.isUnsupported is true, the whole unmounted group is clickable instead
            // of just the contacts link.
            if (AppUtils.isUnsupported()) {
                unmountedGroup.setOnClickListener(l);
            } else {
                contactsLink.setOnClickListener(l);
            }
            footerText = view.findViewById(ViewIds.footerText);
            referralButton = view.findViewById(ViewIds.referralButton);
            referralButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppUtils.openPlayStore(VolumeListAdapter.this.context, referralUrl);
                }
            });
            // bind null-checks this view before using it, unlike the other views looked up here.
            divider = view.findViewById(ViewIds.divider);
        }

        /**
         * Turns the card into the rating prompt. It hides the name, size, select button, unmounted
         * group, footer text and referral button, and shows the prompt text and icon with both
         * buttons active.
         */
        private void bindRatePrompt() {
            nameText.setVisibility(View.GONE);
            typeText.setTypeface(Typeface.DEFAULT);
            typeText.setTextColor(context.getResources().getColor(ColorIds.ratePromptText));
            typeText.setText(AppRateManager.getButtonText(AppRateManager.DialogButton.Text));
            iconView.setBackgroundResource(ColorIds.ratePromptBackground);
            iconView.setImageResource(DrawableIds.ratePromptIcon);
            unmountedGroup.setVisibility(View.GONE);
            footerText.setVisibility(View.GONE);
            referralButton.setVisibility(View.GONE);
            mountedGroup.setVisibility(View.VISIBLE);
            selectButton.setVisibility(View.GONE);
            sizeText.setText("");
            sizeText.setVisibility(View.GONE);

            okButton.setEnabled(true);
            okButton.setFocusable(true);
            okButton.setVisibility(View.VISIBLE);
            okButton.setText(AppRateManager.getButtonText(AppRateManager.DialogButton.Ok));
            // Positive answer: opens the market details page for the package, then blocks future
            // prompts and logs the event.
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=com.torvibex.tcplugins_ntfs_rp"));
                    context.startActivity(goToMarket);
                    AppRateManager manager = AppRateManager.getInstance(context);
                    manager.blockAppRate();
                    manager.logEvent(context, "APPRATE_POSITIVE_ACTION");
                }
            });

            noButton.setEnabled(true);
            noButton.setFocusable(true);
            noButton.setVisibility(View.VISIBLE);
            noButton.setText(AppRateManager.getButtonText(AppRateManager.DialogButton.No));
            // Neutral answer: logs the event, records the request date and sends the
            // volumes-changed broadcast through VolumesFragment.
            noButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppRateManager manager = AppRateManager.getInstance(context);
                    manager.logEvent(context, "APPRATE_NEUTRAL_ACTION");
                    manager.updateLastRequestDate();
                    VolumesFragment.sendVolumesChangedBroadcast(context);
                }
            });

            // Same two-button focus loop as a mountable volume, except that center on the card
            // goes to okButton.
            card.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                        okButton.requestFocus();
                    }
                    return false;
                }
            });

            okButton.setNextFocusRightId(card.getId());
            okButton.setNextFocusLeftId(noButton.getId());
            okButton.setNextFocusUpId(card.getId());
            okButton.setNextFocusDownId(card.getId());

            noButton.setNextFocusRightId(okButton.getId());
            noButton.setNextFocusLeftId(card.getId());
            noButton.setNextFocusUpId(card.getId());
            noButton.setNextFocusDownId(card.getId());
        }

        @Override
        protected void bind(int position) {
            // Clears any key listener left from the holder's previous item, since some branches
            // below set none.
            card.setOnKeyListener(null);
            volume = items.get(position);
            // The prompt skips the volume setup and the pending-focus restore. Every bind of it
            // logs a show event.
            if (volume instanceof AppRateDialogHost) {
                bindRatePrompt();
                AppRateManager.getInstance(context).logEvent(context, "APPRATE_DIALOG_SHOW");
                super.bind(position);
                return;
            }

            nameText.setVisibility(View.VISIBLE);
            // Unknown volumes show an empty name.
            nameText.setText(volume.getType() == VolumeInfo.VolumeType.VOLUME_UNKNOWN ? "" : volume.getName());

            typeText.setTypeface(Typeface.DEFAULT_BOLD);
            typeText.setTextColor(context.getResources().getColor(ColorIds.volumeTypeText));
            // FAT, NTFS and exFAT get a localized prefix before the type name, and exFAT's name is
            // respelled from "ExFAT". Every other type shows the bare type name.
            switch (volume.getType()) {
                case VOLUME_FAT:
                    typeText.setText(context.getResources().getString(StringIds.volumeTypePrefix) + " " + volume.getTypeName());
                    break;
                case VOLUME_NTFS:
                    typeText.setText(context.getResources().getString(StringIds.volumeTypePrefix) + " " + volume.getTypeName());
                    break;
                case VOLUME_EXFAT:
                    typeText.setText(context.getResources().getString(StringIds.volumeTypePrefix) + " " + volume.getTypeName().replace("ExFAT", "exFAT"));
                    break;
                default:
                    typeText.setText(volume.getTypeName());
            }

            iconView.setBackgroundResource(backgroundResource(volume));
            iconView.setImageResource(iconResource(volume));

            // Allowed types show the mounted group and hide the unmounted one; disallowed types
            // get the reverse.
            boolean isVolumeAllowed = AppUtils.isVolumeAllowed(volume.getType(), context);
            mountedGroup.setVisibility(isVolumeAllowed ? View.VISIBLE : View.GONE);
            unmountedGroup.setVisibility(isVolumeAllowed ? View.GONE : View.VISIBLE);

            // Unknown volumes take the select-button setup and hide the size. Known ones get the
            // availability setup and a size, which is left blank when it is zero or negative.
            if (volume.getType() == VolumeInfo.VolumeType.VOLUME_UNKNOWN) {
                bindVolumeActions(this, position);
                sizeText.setVisibility(View.GONE);
            } else {
                bindAvailability(this, position, isVolumeAllowed);
                long volumeSize = items.get(position).getSize();
                sizeText.setText(volumeSize > 0 ? AppUtils.formatFileSize(volumeSize) : "");
                sizeText.setVisibility(View.VISIBLE);
            }

            if (divider != null) {
                divider.setVisibility(volume.hasDivider() ? View.VISIBLE : View.GONE);
            }

            // Runs after all buttons are configured, so the requested control is already enabled
            // and focusable when focus is requested.
            requestPendingFocus(this, position);
            super.bind(position);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + nameText.getText() + "'";
        }

    }

    /**
     * Text footer row shown directly after the last card.
     */
    private class FooterTextViewHolder extends BaseViewHolder {
        private final TextView textView;

        FooterTextViewHolder(View v) {
            super(v);
            textView = v.findViewById(ViewIds.footerLinkText);
        }

        @Override
        protected void bind(int position) {
            // The cast requires the adapter's context to implement
            // VolumesFragment.VolumeActionListener; otherwise a ClassCastException is thrown.
            VolumesFragment.setupUpgradeLinkText(context, textView, (VolumesFragment.VolumeActionListener) context);
        }
    }

    /**
     * Last row of the list.
     */
    private class BlankViewHolder extends BaseViewHolder {
        private final View blankView;

        BlankViewHolder(View v) {
            super(v);
            blankView = v.findViewById(ViewIds.blankFooterView);
        }

        @Override
        protected void bind(int position) {
            // VolumesFragment.hideUnlessSafFlavor decides whether the blank view is shown.
            VolumesFragment.hideUnlessSafFlavor(context, blankView);
        }
    }

    /**
     * Common holder type so the adapter can dispatch binding polymorphically. The default bind
     * does nothing, and VolumeViewHolder calls it after its own setup.
     */
    static class BaseViewHolder extends RecyclerView.ViewHolder {
        BaseViewHolder(View v) {
            super(v);
        }
        protected void bind(int position) {
        }
    }

}
