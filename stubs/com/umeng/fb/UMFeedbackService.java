/*
 * Stand-in for Umeng's feedback service: there is no feedback server here, so the form hands what
 * the user wrote to a mail or messaging app.
 */
package com.umeng.fb;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Toast;

public class UMFeedbackService {

	/** No server to ask for replies: does nothing. */
	public static void enableNewReplyNotification(Context context, NotificationType type) {
	}

	public static void openUmengFeedbackSDK(final Context context) {
		final EditText text = new EditText(context);
		text.setHint("请写下您的意见或建议");
		new AlertDialog.Builder(context).setTitle("意见反馈").setView(text)
				.setPositiveButton("发送", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String content = text.getText().toString().trim();
						if (content.length() == 0) {
							Toast.makeText(context, "反馈内容不能为空！", Toast.LENGTH_SHORT).show();
							return;
						}
						Intent intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, content);
						context.startActivity(Intent.createChooser(intent, "意见反馈"));
					}
				}).setNegativeButton("取消", null).show();
	}
}
