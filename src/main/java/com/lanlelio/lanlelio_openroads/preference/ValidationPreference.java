/*
 * A settings row that shows a status icon for one of four validation states. setState stores the
 * state and calls notifyChanged, which makes the preference framework bind the view again.
 * onBindView then runs update, which picks the drawable for the current state.
 */
package com.lanlelio.lanlelio_openroads.preference;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lanlelio.lanlelio_openroads.R;

public class ValidationPreference extends Preference {

  public enum State {
    UNASSIGNED, DIRTY, OK, INVALID
  };

  /**
   * Starts as UNASSIGNED, so the unassigned icon is shown until setState is called.
   */
  private State mState = State.UNASSIGNED;

  public ValidationPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public ValidationPreference(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  protected View onCreateView(ViewGroup parent) {
    RelativeLayout layout = null;

    try {
      LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

      // attachToRoot is false because the preference framework attaches the returned row itself.
      layout = (RelativeLayout) inflater.inflate(R.layout.validation_preference, parent, false);

    } catch (Exception e) {

    }

    // If inflation threw, null is returned.
    return layout;
  }

  @Override
  protected void onBindView(View view) {
    super.onBindView(view);

    update(view);
  }

  public void setState(State state) {
    mState = state;

    notifyChanged();
  }

  private void update(View view) {
    // The inflated layout must contain this ImageView id, because update uses the view without
    // checking it.
    ImageView iconView = (ImageView) view.findViewById(R.id.imageViewIconDistance);

    switch (mState) {
    case DIRTY:
      iconView.setImageResource(R.drawable.validation_state_dirty);
      break;
    case OK:
      iconView.setImageResource(R.drawable.validation_state_ok);
      break;
    case INVALID:
      iconView.setImageResource(R.drawable.validation_state_error);
      break;
    // Covers UNASSIGNED.
    default:
      iconView.setImageResource(R.drawable.validation_state_unassigned);
      break;
    }
  }

}
