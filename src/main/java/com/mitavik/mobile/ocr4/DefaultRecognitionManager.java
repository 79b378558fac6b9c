/*
 * Implements RecognitionManager by forwarding every call to the RecognitionContext singleton,
 * together with the parameters given at construction. The parameters are stored without copying.
 * OcrEngine.createRecognitionManager hands in a fresh copy, so later edits to the caller's object
 * do not reach the manager.
 */
package com.mitavik.mobile.ocr4;

import android.graphics.Bitmap;

import com.mitavik.mobile.ocr4.layout.MocrLayout;

import java.io.IOException;

final class DefaultRecognitionManager implements RecognitionManager {
	private final RecognitionParams params;
	private TextCallback callback;
	
	interface TextCallback {
		void onWord(final String wordData, int wordType);
	}
	
	public DefaultRecognitionManager(RecognitionParams params) {
		this.params = params;
	}
	
	@Override
	public @NoNull MocrLayout recognizeText2(@NoNull Bitmap bitmap,
			@Nullable RecognitionCallback recognitionCallback)
			throws RecognitionException, IOException {		
		return RecognitionContext.getInstance()
				.recognizeText(params, bitmap, recognitionCallback, callback);
	
	}

	@Override
	public void setRecognizerThreadsCount2(int numThreads) {
		// The count is set on the shared context, not on this manager's params.
		RecognitionContext.getInstance().setRecognizerThreadsCount(numThreads);
	}

	@Override
	public @NoNull MocrLayout extractLayout(@NoNull Bitmap bitmap,
			@Nullable RecognitionCallback recognitionCallback)
			throws RecognitionException {		
		return RecognitionContext.getInstance()
				.extractBarcodes(params, bitmap, recognitionCallback, callback);
		
	}

	/**
	 * Has no effect, because this object holds only its parameters and a callback reference.
	 */
	@Override
	public void close() { }
}
