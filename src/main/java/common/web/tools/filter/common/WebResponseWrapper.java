/*
 * Collects everything the downstream handler writes, whether through the output stream or the
 * writer, in one in-memory buffer instead of the real response. getData hands the bytes to a
 * filter, which transforms them and writes its own body.
 */
package common.web.tools.filter.common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * 缓存后续处理写出的数据，由过滤器另行写出
 */
public class WebResponseWrapper extends HttpServletResponseWrapper {
	private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	private PrintWriter writer;

	public WebResponseWrapper(HttpServletResponse response) {
		super(response);
	}

	@Override
	public ServletOutputStream getOutputStream() {
		// Each call returns a new stream object, but all of them append to the same buffer, so
		// bytes written through several of them stay in order.
		return new ServletOutputStream() {
			@Override
			public void write(int b) {
				buffer.write(b);
			}

			@Override
			public void write(byte[] b, int off, int len) {
				buffer.write(b, off, len);
			}

			@Override
			public boolean isReady() {
				// Writes go to memory and never block, so the stream always reports ready and
				// needs no listener.
				return true;
			}

			@Override
			public void setWriteListener(WriteListener listener) {
			}
		};
	}

	@Override
	public PrintWriter getWriter() throws IOException {
		if (writer == null) {
			// Created once and reused. OutputStreamWriter fixes the charset when it is built, so
			// the response's encoding at the first getWriter call applies to all text, even if the
			// encoding is changed later.
			writer = new PrintWriter(new OutputStreamWriter(buffer, getCharacterEncoding()));
		}
		return writer;
	}

	//过滤器写出的是另一个消息体，长度不能传给真正的 response
	@Override
	public void setContentLength(int len) {
	}

	@Override
	public void setContentLengthLong(long len) {
	}

	@Override
	public void flushBuffer() {
		// Only the writer can hold unflushed characters, because the stream writes straight into
		// the buffer. The wrapped response is not flushed here.
		if (writer != null) {
			writer.flush();
		}
	}

	public byte[] getData() {
		// Flushing first puts text written via getWriter into the returned copy; without it the
		// tail of that text could be missing.
		flushBuffer();
		return buffer.toByteArray();
	}
}
