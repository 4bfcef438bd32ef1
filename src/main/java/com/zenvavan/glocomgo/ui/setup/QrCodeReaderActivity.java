/*
 * Scans a QR code with the back camera and returns the decoded text to the calling activity as the
 * "RESULT" extra with RESULT_OK. The result starts as RESULT_CANCELED in onCreate, so leaving
 * through Back or Up reports a cancel. The camera runs only between onResume and onPause.
 */
package com.zenvavan.glocomgo.ui.setup;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PointF;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.zenvavan.glocomgo.utils.Logger;
import com.dlazaro66.qrcodereaderview.QRCodeReaderView;
import com.telcoswitch.callswitchcommunicator6.R;

public class QrCodeReaderActivity extends AppCompatActivity implements QRCodeReaderView.OnQRCodeReadListener {

	public static final String logTag = QrCodeReaderActivity.class.getSimpleName();

	private QRCodeReaderView decoderView;

	/**
	 * Sets the result and then finishes, so the caller receives the text in its activity result.
	 */
	private void returnResult(String result) {
		Intent data = new Intent();
		data.putExtra("RESULT", result);
		setResult(Activity.RESULT_OK, data);
		finish();
	}

	@Override
	public void onQRCodeRead(String text, PointF[] points) {
		Logger.d(logTag, "onQRCodeRead: " + text);
		// The first decoded text ends the scan; no check is made on its content.
		returnResult(text);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_qr_code_reader);
		Toolbar mToolbar = findViewById(R.id.activity_module_toolbar);
		setSupportActionBar(mToolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		decoderView = findViewById(R.id.qr_decoder_view);

		decoderView.setOnQRCodeReadListener(this);
		decoderView.setQRDecodingEnabled(true);
		// The decoder view refocuses every 2000 ms.
		decoderView.setAutofocusInterval(2000L);
		decoderView.setBackCamera();
		// Set before any scan so the default outcome is a cancel.
		setResult(Activity.RESULT_CANCELED);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		int itemId = item.getItemId();
		// The Up arrow behaves like Back and keeps the canceled result.
		if (itemId == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stopping in onPause and starting in onResume ties camera use to the visible lifecycle.
		decoderView.stopCamera();
	}

	@Override
	protected void onResume() {
		super.onResume();
		decoderView.startCamera();
	}
}
