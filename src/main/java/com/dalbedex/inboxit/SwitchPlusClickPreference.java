/*
 * Extends the switch preference so the switch and the rest of the row get separate click handlers
 * when a SwitchPlusClickListener is set; without one the preference behaves normally. A switch
 * click toggles the widget, then the listener decides whether the preference stores the new state
 * or the widget flips back. A click on the row goes only to the listener's onClick.
 */
package com.dalbedex.inboxit;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.SwitchCompat;
import androidx.preference.PreferenceViewHolder;
import androidx.preference.SwitchPreferenceCompat;

/**
 * Switch preference whose switch and row are clicked separately: the switch asks its listener
 * whether the new state is accepted, the rest of the row only reports the click.
 */
public class SwitchPlusClickPreference extends SwitchPreferenceCompat
{
    public interface SwitchPlusClickListener
    {
        /**
         * Returns whether the switch may take the new state; false puts it back.
         */
        boolean onCheckedChanged(SwitchCompat switchCompat, boolean isChecked);

        void onClick(View view);
    }

    /**
     * Null means the stock switch preference behaviour is kept.
     */
    private SwitchPlusClickListener switchClickListener;

    public SwitchPlusClickPreference(Context context)
    {
        super(context);
    }

    public SwitchPlusClickPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public SwitchPlusClickPreference(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public void setSwitchClickListener(SwitchPlusClickListener switchClickListener)
    {
        this.switchClickListener = switchClickListener;
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder)
    {
        super.onBindViewHolder(holder);
        // The listener is read at bind time, so it must be set before the row is bound.
        if (switchClickListener == null)
        {
            return;
        }

        final SwitchCompat switchCompat = (SwitchCompat) holder.findViewById(androidx.preference.R.id.switchWidget);
        // Made clickable so the switch handles its own taps instead of passing them to the row.
        switchCompat.setClickable(true);
        switchCompat.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The widget has already toggled when this runs, so isChecked is the state the
                // user asked for.
                boolean isChecked = switchCompat.isChecked();
                if (switchClickListener.onCheckedChanged(switchCompat, isChecked))
                {
                    // Stores the accepted state in the preference itself, not only in the widget.
                    setChecked(isChecked);
                }
                else
                {
                    // A refused change flips the widget back, so it again shows the stored state.
                    switchCompat.setChecked(!isChecked);
                }
            }
        });
        // This replaces the preference's own row click handler, so a row tap no longer toggles the
        // switch.
        holder.itemView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                switchClickListener.onClick(view);
            }
        });
    }
}
