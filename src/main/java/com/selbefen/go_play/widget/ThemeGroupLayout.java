/*
 * LinearLayout that registers each ThemeView added through its typed addView overloads as an
 * observer of mObservable, so one notifyObservers call reaches all of them; removeAllViews drops
 * every observer.
 */
package com.selbefen.go_play.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.Observable;

public class ThemeGroupLayout extends LinearLayout {

	/**
	 * java.util.Observable notifies only while its changed flag is set, so both overrides set it
	 * first and clear it afterwards, and every call delivers.
	 */
	public Observable mObservable = new Observable() {

		public void notifyObservers() {
			setChanged();
			super.notifyObservers();
			clearChanged();
		};


		public void notifyObservers(Object data) {
			setChanged();
			super.notifyObservers(data);
			clearChanged();
		};
	};

	public ThemeGroupLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ThemeGroupLayout(Context context) {
		super(context);
	}

	/**
	 * An overload, not an override: a ThemeView passed as a plain View goes to LinearLayout's
	 * addView and is not registered.
	 */
	public void addView(ThemeView child, ViewGroup.LayoutParams params) {
		super.addView(child, params);
		mObservable.addObserver(child);
	}

	public void addView(ThemeView child, int index, ViewGroup.LayoutParams params) {
		super.addView(child, index, params);
		mObservable.addObserver(child);
	}

	@Override
	public void removeAllViews() {
		super.removeAllViews();
		mObservable.deleteObservers();
	}
}
