package com.lanteza.wms.transport.mpeg2;

/**
 * Receives the PSI sections a section assembler puts together.
 */
public interface IMPEG2SectionListener
{
	public void adaptationHeader(AdaptationField adaptationField);

	/**
	 * Called once the header of a new section is in.
	 *
	 * @return true when this listener wants the whole section
	 */
	public boolean headerNotify(MPEG2Section section);

	/**
	 * Receives the whole section, for listeners that asked for it in headerNotify; hasError flags
	 * a faulty one.
	 */
	public void sectionNotify(MPEG2Section section, boolean hasError);
}
