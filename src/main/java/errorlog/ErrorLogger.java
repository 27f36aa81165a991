/*
 * Appends exception reports and plain text to the error file, opening and closing it around each
 * write. buildReport turns an exception into a separator line, optional prefix, stack frames,
 * class and message, followed by a timestamp and user tag; a report identical to the previous one
 * is written as "R " instead. writeReport then opens the file, deleting it first when it has
 * reached 5 MB, writes the text with writeUTF and closes it. All public logging methods route to
 * logException or logText, and every failure is printed and swallowed rather than thrown.
 */
package errorlog;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ErrorLogger {
	/**
	 * logFile, logStream and logWriter are replaced by openLogFile on each write and closed again
	 * by closeStreams, so no handle is meant to stay open between reports.
	 */
	private File logFile;
	private DataOutputStream logWriter;
	private Date lastDate;
	private Format dateFormat;
	private StringBuilder reportBuffer;
	private FileOutputStream logStream; 
	private String lastReport;
	/**
	 * Appended after the timestamp of each new report; empty unless setUserTag is called.
	 */
	private String userTag = "";
	private FileHelper fileHelper;
	
	public ErrorLogger() {
		try {
			this.fileHelper = new FileHelper();
			this.lastDate = new Date();
			this.dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			this.reportBuffer = new StringBuilder();
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}
	
	private boolean openLogFile() {
		boolean success = false;
		try {
			// The path is looked up again on every call, so a prefix change takes effect on the
			// next write.
			this.logFile = this.fileHelper.newFile(ErrorFile.errorFilePath());
			if (this.deleteIfOversized(this.logFile)) {
				this.logStream = this.fileHelper.openAppendStream(this.logFile);
				this.logWriter = this.fileHelper.toDataOutputStream(this.logStream);
				success = true;
			} 
		} catch (final Exception e) {
			e.printStackTrace();
		}
		return success;
	}
	
	private boolean deleteIfOversized(final File logFile) {
		boolean success = true;
		try {
			if (this.fileHelper.fileExists(logFile)) {
				// The limit is 5 × 1024 × 1024 = 5,242,880 bytes; at or above it the file is
				// deleted and the append stream then creates a new empty one.
				if (this.fileHelper.fileLength(logFile) >= 5*1024*1024) { // 5 MB
					// discard old content
					logFile.delete();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			success = false;
		}
		return success;
	}

	private String buildReport(final String prefix, final Exception ex) {
		String report = null;
		try {
			final StackTraceElement[] trace = ex.getStackTrace();
			// Every report starts with a newline and a separator line, so consecutive reports are
			// visually split in the file.
			this.reportBuffer.append("\n=*=*=*=*=*=*=*=*=*=*=*=*=*=*=*=*=*=*=*=*=\n");
			if (prefix != null && prefix.length() > 0) {
				this.reportBuffer.append(prefix + "\n");
			}
			
			for (int i = 0; i < trace.length; i++) {
				this.reportBuffer.append(trace[i] + "\n");
			}
			this.reportBuffer.append(ex.getClass() + "\n");
			this.reportBuffer.append(ex.getMessage() + "\n");
			report = this.reportBuffer.toString();
			// Clearing the shared buffer lets the next call reuse it without carrying over text.
			this.reportBuffer.delete(0, this.reportBuffer.length());
			
			// Repeats are detected only against the immediately preceding report, and lastReport
			// is stored before the timestamp is appended, so logging the same exception twice in a
			// row writes the full report first and "R " second.
			if (this.lastReport != null && report.equals(this.lastReport)) {
				report = new String("R ");
			} else {
				this.lastReport = report;
				// The timestamp comes from lastDate, which is refreshed for every report, so
				// each report carries the time it was built.
				this.lastDate = new Date();
				report += this.dateFormat.format(this.lastDate) + " "+userTag+"\n";	
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			// A null report reaches writeUTF, which throws; writeReport catches that and nothing
			// is written.
			report = null;
		}
		return report;
	}
	
	private void closeStreams() {
		try {
			this.fileHelper.closeWriter(this.logWriter);
			this.fileHelper.closeStream(this.logStream);
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}
	
	private void writeReport(final String report) {
		try {
			if (this.openLogFile()) {
				// writeUTF writes a two-byte length followed by modified UTF-8, so the file is a
				// sequence of length-prefixed records; text whose encoding exceeds 65,535 bytes
				// throws UTFDataFormatException, which is caught below.
				this.logWriter.writeUTF(report);
				this.closeStreams();
			} 
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}
	
	public void logException(final Exception exception) {
		try {
			this.writeReport(this.buildReport(null, exception));
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Affects only reports built afterwards; "R " repeats carry no tag.
	 */
	public void setUserTag(String string) {
		userTag = string;
	}
	
	public void logException(final String description, final Exception exception) {
		try {
			this.writeReport(this.buildReport(description, exception));
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Text is written as given, with no separator, timestamp or repeat check.
	 */
	public void logText(final String text) {
		try {
			this.writeReport(text);
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The overloads below are aliases: those taking an exception go to logException, those taking
	 * only text go to logText.
	 */
	public void log(final Exception exception) {
		this.logException(exception);
	}

	public void log(final String text) {
		this.logText(text);
	}

	public void log(final String description, final Exception exception) {
		this.logException(description, exception);
	}

	public void record(final Exception exception) {
		this.logException(exception);
	}

	public void report(final Exception exception) {
		this.logException(exception);
	}

	public void logError(final Exception exception) {
		this.logException(exception);
	}

	public void logError(final String text) {
		this.logText(text);
	}

	public void error(final String text) {
		this.logText(text);
	}

	public void logMessage(final String text) {
		this.logText(text);
	}
}
