package com.pelnobex.campusm.filemanager;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;

/**
 * <p>
 * This is a custom version of the MultipartEntity class that allows us to
 * create our own percentage progress notifications.
 * </p>
 */
public class CustomMultiPartEntity extends MultipartEntity {

	private final ProgressListener listener;

	public CustomMultiPartEntity(final ProgressListener listener) {
		super();
		this.listener = listener;
	}

	public CustomMultiPartEntity(final HttpMultipartMode mode,
			final ProgressListener listener) {
		super(mode);
		this.listener = listener;
	}

	public CustomMultiPartEntity(HttpMultipartMode mode, final String boundary,
			final Charset charset, final ProgressListener listener) {
		super(mode, boundary, charset);
		this.listener = listener;
	}

	/**
	 * Wraps the target stream so every byte the parent writes passes through the counter and
	 * reaches the listener.
	 */
	@Override
	public void writeTo(final OutputStream outstream) throws IOException {
		super.writeTo(new CountingOutputStream(outstream, this.listener));
	}

	/**
	 * An output stream that passes all data on to the wrapped stream and
	 * reports the running total of written bytes to a listener. It can be
	 * used in custom progress reporting (like a progressbar possibly). 
	 * 
	 */
	public static class CountingOutputStream extends FilterOutputStream {

		/**
		 * Must be non-null; each write calls it with no check.
		 */
		private final ProgressListener listener;
		private long transferred;

		public CountingOutputStream(final OutputStream out,
				final ProgressListener listener) {
			super(out);
			this.listener = listener;
			this.transferred = 0;
		}

		/**
		 * Adds len after the write succeeds, so the total never counts bytes that failed; the
		 * listener runs once per chunk, so throttle UI work there.
		 */
		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			out.write(b, off, len);
			this.transferred += len;
			this.listener.transferred(this.transferred);
		}

		@Override
		public void write(int b) throws IOException {
			out.write(b);
			this.transferred++;
			this.listener.transferred(this.transferred);
		}
	}

	/**
	 * An interface that allows for notifications to be sent back to its listeners.
	 * Usually this looks like an update of the progress of file transfer.
	 * 
	 */
	public static interface ProgressListener {
		
		/**
		 * A notification method that gets called by the observed listener. This method can
		 * then be used to update gui elements or anything else that might be a neccessary.
		 * 
		 * @param num the number of bytes written so far
		 */
		void transferred(long num);
	}
}
