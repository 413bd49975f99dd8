// Stand-in for the SessionM SDK's portal button: a plain Button showing the disabled look,
// since there is no SessionM service here.
package com.sessionm.api;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class PortalButton extends Button {
	private int m_enabledResId;
	private int m_disabledResId;

	public PortalButton(Context context) {
		super(context);
	}

	public PortalButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setEnabledResourceId(int resId) {
		m_enabledResId = resId;
	}

	public void setDisabledResourceId(int resId) {
		m_disabledResId = resId;
	}

	/** Shows the disabled background: the portal is never available. */
	public void initialize() {
		setEnabled(false);
		if (m_disabledResId != 0) {
			setBackgroundResource(m_disabledResId);
		}
	}
}
