package com.nortetix.misc.office.xlsx;

import com.nortetix.io.IOUtils;

import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Takes input stream of an Excel XLS[X] spreadsheet and converts using Java SAX decoding.
 */

public class XLSXReader implements AutoCloseable {

	private static final Logger	log			= Logger.getLogger(XLSXReader.class.getName());
	/**
	 * Only a quick filter. Text such as "1-2" passes here and is then rejected by BigDecimal.
	 */
	private static final Pattern	NUMERIC	= Pattern.compile("^[\\-0-9.eE]+$");
	private final ZipInputStream	stream;
	private SAXParserFactory		factory;
	private ArrayList<String>		sharedStrings	= new ArrayList<>();
	private List<Sheet>				sheets			= new ArrayList<>();
	/**
	 * Set only after a complete read. A failed read leaves it false, so the next call tries again
	 * on whatever is left of the stream.
	 */
	private transient boolean		didRead;
	private Map<Integer, String> sheetNamesByNumber = new HashMap<>(3);
	private Map<String, String> sheetNamesByRelId = new HashMap<>(3);
	private Map<String, Integer> sheetNumbersByRelId = new HashMap<>(3);


	/**
	 * The stream must be positioned at the start of the archive. Entries are read once, in archive
	 * order, and cannot be read again.
	 */
	public XLSXReader(ZipInputStream stream) throws FileNotFoundException {
		this.stream = stream;
		factory = SAXParserFactory.newInstance();
		factory.setValidating(false);
		// Do not resolve external entities or DTDs from the spreadsheet
		try {
			// A parser that lacks one of these features throws. That is only logged, and the
			// reader still works.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (ParserConfigurationException | SAXException e) {
			log.log(Level.WARNING, "Could not disable external XML entities", e);
		}
	}


	public List<Sheet> getSheets() throws IOException {
		if (!didRead) {
			try {
				// Reads the whole archive on the first call. Later calls return the same list.
				_read();
				Collections.sort(sheets);
			} catch (SAXException e) {
				throw new IOException(e);
			} catch (ParserConfigurationException e) {
				throw new IOException(e);
			}
		}
		return sheets;
	}

	private void _read() throws IOException, SAXException, ParserConfigurationException {
		// The file number in a name like sheet3.xml becomes the sheet number used for sorting and
		// naming.
		Pattern sheetPattern = Pattern.compile("^xl/worksheets/sheet([0-9]+)\\.xml$");
		ZipEntry eachEntry;
		while ((eachEntry = stream.getNextEntry()) != null) {
			if (eachEntry.getName().equals("xl/sharedStrings.xml")) {
				_parseSharedStrings();
				continue;
			}
			
			if (eachEntry.getName().equals("xl/workbook.xml")) {
				_parseWorkbookXml();
				continue;
			}

			if (eachEntry.getName().equals("xl/_rels/workbook.xml.rels")) {
				_parseWorkbookRels();
				continue;
			}

			Matcher sheetMatcher;
			if ((sheetMatcher = sheetPattern.matcher(eachEntry.getName())).find()) {
				_parseSheet(Integer.parseInt(sheetMatcher.group(1)));
			}
		}
		// name the sheets only now: the workbook and its relationships may come after the worksheets,
		// and they tie each sheet's name to its worksheet file, whose number need not be the sheet id
		for (Map.Entry<String, Integer> each : sheetNumbersByRelId.entrySet()) {
			if (sheetNamesByRelId.containsKey(each.getKey())) {
				// The relationship-based name overrides the sheetId-based guess. For example, r:id
				// rId2 with Target worksheets/sheet1.xml names sheet number 1, even if its sheetId
				// is 4.
				sheetNamesByNumber.put(each.getValue(), sheetNamesByRelId.get(each.getKey()));
			}
		}
		for (Sheet sheet : sheets) {
			sheet.name = sheetNamesByNumber.get(sheet.sheetNumber);
		}
		didRead = true;
	}

	private void _parseWorkbookXml() throws IOException, SAXException, ParserConfigurationException {
		parseXML(new DefaultHandler() {
			@Override
			public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
				if (qName.equals("sheet")) {
					String sheetName = attributes.getValue("name");
					String sheetId = attributes.getValue("sheetId");
					// A first guess that treats sheetId as the file number. It is corrected after
					// the read when relationships are present.
					sheetNamesByNumber.put(Integer.parseInt(sheetId),sheetName);
					if (attributes.getValue("r:id") != null) {
						sheetNamesByRelId.put(attributes.getValue("r:id"), sheetName);
					}
				}				
			}
		});
	}

	private void _parseWorkbookRels() throws IOException, SAXException, ParserConfigurationException {
		// Targets may be relative (worksheets/sheet1.xml) or absolute (/xl/worksheets/sheet1.xml).
		// The number is group 2.
		Pattern targetPattern = Pattern.compile("^(/xl/)?worksheets/sheet([0-9]+)\\.xml$");
		parseXML(new DefaultHandler() {
			@Override
			public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
				Matcher targetMatcher;
				if (qName.equals("Relationship") && attributes.getValue("Target") != null
						&& (targetMatcher = targetPattern.matcher(attributes.getValue("Target"))).find()) {
					sheetNumbersByRelId.put(attributes.getValue("Id"), Integer.parseInt(targetMatcher.group(2)));
				}
			}
		});
	}

	private void _parseSheet(int sheetNumber) throws SAXException, ParserConfigurationException, IOException {
		List<Row> rows = new ArrayList<>();
		List<IColumn> columns = new ArrayList<>();
		this.parseXML(new DefaultHandler() {
			public IColumn	columnValue;
			public String	columnType;
			public long		columnStyle;
			public StringBuilder	text = new StringBuilder();

			@Override
			public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
				// Starts every element with empty text, so the text of one v element never mixes
				// with another.
				text.setLength(0);
				// the file leaves out empty rows and cells, so fill the gaps up to the row's and cell's reference
				if ("row".equals(qName) && attributes.getValue("r") != null) {
					// A row with r="5" first pads the list to 4 rows. The row itself is added at
					// its end tag, which makes it the fifth.
					while (rows.size() < Integer.parseInt(attributes.getValue("r")) - 1) {
						rows.add(new Row(new ArrayList<IColumn>()));
					}
				}
				if ("c".equals(qName)) {
					String reference = attributes.getValue("r");
					int column = 0;
					for (int i = 0; reference != null && i < reference.length() && Character.isLetter(reference.charAt(i)); i++) {
						// Column letters count in base 26 starting at 1, so "AB12" gives 1*26+2 =
						// 28. That pads 27 cells before this one.
						column = column * 26 + reference.charAt(i) - 'A' + 1;
					}
					while (columns.size() < column - 1) {
						columns.add(new FlatColumn(null));
					}
					columnType = attributes.getValue("t");
					String styleValue = attributes.getValue("s");
					columnStyle = styleValue == null ? 0 : Long.parseLong(styleValue);
					if (columnType == null) {
						// no type defined, the value is interpreted by its style and content
						columnType = "";
					}
					// columnType not null, watch for characters and cache the value
					columnValue = null;
				}
			}

			@Override
			public void characters(char[] ch, int start, int length) throws SAXException {
				if (columnType != null) {
					// Text may arrive in several chunks, so the value is rebuilt from everything
					// collected so far on each chunk.
					String v = text.append(ch, start, length).toString();
					if ("s".equals(columnType)) {
						// we know the type, read it now as it's a shared string
						columnValue = new ReferenceColumn(sharedStrings, Integer.parseInt(v));
					} else if ("str".equals(columnType)) {
						columnValue = new FlatColumn(v);
					} else {
						columnValue = new FlatColumn(objectFor(v, columnStyle));
					}
				}
			}

			private Object objectFor(String v, long columnStyle) {
				// A cell with no text becomes null, not an empty string.
				if (v == null || v.isEmpty()) {
					return null;
				}
				// FIXME you probably want to read the styles. Format categories below (37,38) are wrong and for sample only
				switch ((int) columnStyle) {
					case 37:
						// TODO map a style code to your specific date or timestamp style
						return v.contains(".") ? new BigDecimal(v) : Integer.valueOf(v);
					case 38:
						return v.contains(".") ? new BigDecimal(v) : Integer.valueOf(v);
					default:
						// grab the most tighly matched Class instance as we can.
						if (NUMERIC.matcher(v).matches()) {
							try {
								// Numbers without a matching style are kept as BigDecimal, not as
								// double, so "0.1" stays exact.
								return new BigDecimal(v);
							} catch (Exception e) {
								log.log(Level.WARNING,"Could not parse '" + v + "' as BigDecimal", e);
								return v;
							}
						}
						// else coerce to a String with default style
						return v;
				}
			}

			@Override
			public void endElement(String uri, String localName, String qName) throws SAXException {
				if ("row".equals(qName)) {
					// Copies the cells, because the same list is cleared and reused for the next
					// row.
					rows.add(new Row(new ArrayList<IColumn>(columns)));
					columns.clear();
				} else if ("c".equals(qName)) {
					// type is only applied during characters() to the immmediate c node
					columnType = null;
					// Cells without a value still take a position, so column indexes stay aligned.
					columns.add(columnValue == null ? new FlatColumn(null) : columnValue);
				}
			}
		});
		// The name may be null here if the workbook comes later in the archive. It is filled in
		// after all entries are read.
		sheets.add(new Sheet(sheetNamesByNumber.get(sheetNumber),rows, sheetNumber));
	}


	private void _parseSharedStrings() throws SAXException, ParserConfigurationException, IOException {
		this.parseXML(new DefaultHandler() {
			StringBuilder tmpString = new StringBuilder();

			@Override
			public void characters(char[] ch, int start, int length) throws SAXException {
				tmpString.append(ch, start, length);
			}

			@Override
			public void endElement(String uri, String localName, String qName) throws SAXException {
				// Text from every nested run inside a string item is joined into one shared
				// string.
				if ("si".equals(qName)) {
					sharedStrings.add(tmpString.toString()); 
					tmpString.setLength(0);
				}
			}
		});
	}


	private void parseXML(DefaultHandler handler) throws IOException, SAXException, ParserConfigurationException {
		SAXParser saxParser = factory.newSAXParser();
		// Each parse reads only the current zip entry, because the zip stream reports end of data
		// at the entry's end.
		saxParser.parse(new FilterInputStream(this.stream) {
			@Override
			public void close() throws IOException {
				// Never close - the SAX parser would otherwise close the shared zip stream before the remaining entries are read
				log.log(Level.FINE, "Not closing");
			}
		}, handler);
	}


	@Override
	public void close() throws IOException {
		// Safe to close this reader if you are now finished with the stream.
		IOUtils.closeQuietly(this.stream);
	}
}
