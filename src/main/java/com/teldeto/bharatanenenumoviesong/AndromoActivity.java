/*
 * Base screen for the player activities. onCreate installs the subclass layout through the
 * abstract setContentView hook, then turns on the Up arrow when the toolbar is enabled and
 * isParentReachable allows it. onPostCreate passes the theme's primary colour to
 * onToolbarSwatchReady, which subclasses can override to tint their controls. Pressing Up asks
 * ParentChecker for the first declared parent activity, restarts it with CLEAR_TOP and finishes
 * this screen; if there is none, the press goes to the framework. Subclasses supply the layout,
 * the analytics title and type, and the candidate parent class names.
 */
package com.teldeto.bharatanenenumoviesong;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the player screens: content view hook, action bar title and Up navigation.
 */
public abstract class AndromoActivity extends AppCompatActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The subclass layout is set right after super.onCreate and before the action bar is read.
    setContentView();
    if (isToolbarEnabled()) {
      final ActionBar actionBar = getSupportActionBar();
      if (actionBar != null) {
        // isParentReachable returns false by default, so the Up arrow appears only in subclasses
        // that override it.
        actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
      }
    }
  }

  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    // The views exist now: the controls take the action bar's colour.
    onToolbarSwatchReady(ThemeUtils.getAttrColor(this, R.attr.colorPrimary), -1);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      // Null when no entry of getParentClassNamesArray is a declared activity other than this one;
      // the press then falls through to super.
      final String parent = new ParentChecker().findParent(this);
      if (parent != null) {
        final Intent intent = new Intent();
        intent.setClassName(this, parent);
        // CLEAR_TOP brings an existing parent instance in the task to the front and removes the
        // activities above it, instead of stacking a new copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
        return true;
      }
    }
    return super.onOptionsItemSelected(item);
  }

  protected abstract void setContentView();

  protected void setToolbarTitle(int resId) {
    final ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setTitle(resId);
    }
    else {
      setTitle(resId);
    }
  }

  /**
   * The inflater and the flag are not read; the result is the framework's default for the menu.
   */
  protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean unused) {
    return super.onCreateOptionsMenu(menu);
  }

  // Each argument is a colour, or -1 when unset.
  protected void onToolbarSwatchReady(int background, int foreground) {
  }

  protected abstract String getActivityTitleForAnalytics();

  protected abstract String getActivityTypeForAnalytics();

  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  public abstract String[] getParentClassNamesArray();

  protected boolean isParentReachable() {
    return false;
  }

  protected boolean isToolbarEnabled() {
    return true;
  }

  protected boolean isDetailActivity() {
    return false;
  }

  /**
   * Finds the first parent class name that is an activity of this package other than the
   * activity itself.
   */
  public static class ParentChecker {

    /**
     * The style argument is not read; the result only says whether findParent finds a name.
     */
    public boolean isReachable(AndromoActivity activity, String style) {
      return findParent(activity) != null;
    }

    String findParent(AndromoActivity activity) {
      // Names are tried in array order and the first declared one wins; an empty array yields
      // null.
      for (String name : activity.getParentClassNamesArray()) {
        if (name.equals(activity.getClass().getName())) {
          continue;
        }
        try {
          // getActivityInfo throws NameNotFoundException when this package declares no activity
          // with that class name, and that is how undeclared names are skipped.
          activity.getPackageManager().getActivityInfo(new ComponentName(activity, name), 0);
          return name;
        }
        catch (PackageManager.NameNotFoundException e) {
          // Not declared: try the next one.
        }
      }
      return null;
    }
  }
}
