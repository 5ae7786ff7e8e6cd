/*
 * Delimited-text formatter for SequenceFile output that always stores an empty line delimiter.
 */
package oracle.goldengate.format.text;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SequenceFileFormatter extends DelimitedTextFormatter
{
	private static final Logger logger = LoggerFactory.getLogger(SequenceFileFormatter.class);

	public SequenceFileFormatter()
	{
		setLineDelimiter("");
	}

	@Override
	public void setLineDelimiter(String delim)
	{
		// A non-empty delimiter only triggers a warning and is then replaced.
		if (delim.equals("") == false)
		{
			logger.warn("\"linedelimiter\" will be ignored when writing to a SequenceFile.");
		}
		super.setLineDelimiter("");
	}
}
