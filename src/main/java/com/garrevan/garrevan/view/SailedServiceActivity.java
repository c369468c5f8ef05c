/*
 * Shows a help menu with three entries. The problem and help entries each open the web page with
 * their own URL and title. The feedback entry opens the feedback page for a logged-in user and the
 * login page otherwise. Each entry only starts another page, and this screen stays open.
 */
package com.garrevan.garrevan.view;

import android.content.Intent;
import android.view.View;

import com.garrevan.baseapp.R;
import com.garrevan.garrevan.adapter.PageConstants;
import com.garrevan.garrevan.manager.AppSession;

public class SailedServiceActivity extends BaseActivity implements View.OnClickListener {
	private View problemView;
	private View feedbackView;
	private View helpView;

	@Override
	protected void findViewById() {
		super.findViewById();
		problemView = findViewById(R.id.problem_txt);
		feedbackView = findViewById(R.id.feedback_txt);
		helpView = findViewById(R.id.help_txt);
	}

	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.activity_sailed_service);
	}

	@Override
	public void onClick(View v) {
		int vId = v.getId();
		if (vId == R.id.problem_txt) {
			Intent intent = PageConstants.newActionIntent("app_web");
			intent.putExtra("url", getString(R.string.url_question));
			intent.putExtra("title", getString(R.string.common_problem));
			startActivity(intent);
		} else if (vId == R.id.feedback_txt) {
			// The login state is read at the moment of the click, so logging in and returning then
			// leads to the feedback page.
			if (AppSession.isLoggedIn()) {
				Intent intent = PageConstants.newActionIntent("app_feedback");
				startActivity(intent);
			} else {
				Intent intent = PageConstants.newActionIntent("app_login");
				startActivity(intent);
			}
		}else if (vId == R.id.help_txt) {
			Intent intent = PageConstants.newActionIntent("app_web");
			intent.putExtra("url", getString(R.string.url_help));
			intent.putExtra("title", getString(R.string.device_help));
			startActivity(intent);
		}
	}

	@Override
	protected void processLogic() throws Exception {
		// Only the title is set here, because the entries keep their text from the layout.
		titleView.setText(R.string.sailed_service);
	}

	@Override
	protected void setListener() {
		problemView.setOnClickListener(this);
		feedbackView.setOnClickListener(this);
		helpView.setOnClickListener(this);
	}

}
