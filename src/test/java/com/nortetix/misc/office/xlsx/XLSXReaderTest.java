/*
 * Builds small xlsx-style zip archives in memory and reads them back with XLSXReader. The tests
 * check sheet names and order, and cell values: shared strings, including ones split over runs;
 * inline strings with entities; numbers as BigDecimal; formula results; and empty cells as null.
 * They also check that cell references keep gaps between columns and rows, and that sheet names
 * come from the workbook relationships. read packs name and content pairs into an archive and
 * returns its sheets, and values flattens a sheet into lists of cell values for comparison.
 */
package com.nortetix.misc.office.xlsx;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

class XLSXReaderTest {
    /**
     * The %s receives the row XML of one sheet.
     */
    private static final String SHEET = "<worksheet><sheetData>%s</sheetData></worksheet>";

    @Test
    void readsTheSheetsIntoRows() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // Sheet2 is written before sheet1 and the shared strings come last, yet the expected
            // results follow the workbook order. So the reader must neither depend on archive
            // order nor need the shared strings before the sheets that use them.
            String[][] entries = {
                {"xl/workbook.xml", "<workbook><sheets><sheet name=\"People\" sheetId=\"1\"/><sheet name=\"Sums\" sheetId=\"2\"/></sheets></workbook>"},
                {"xl/worksheets/sheet2.xml", String.format(SHEET, "<row><c><f>1+1</f><v>2</v></c></row>")},
                {"xl/worksheets/sheet1.xml", String.format(SHEET, "<row><c t=\"s\"><v>0</v></c><c t=\"s\"><v>1</v></c></row>"
                        + "<row><c t=\"str\"><v>Tom &amp; Jerry</v></c><c><v>12.5</v></c><c/></row>")},
                {"xl/sharedStrings.xml", "<sst><si><t>Name</t></si><si><r><t>Ag</t></r><r><t>e</t></r></si></sst>"},
            };
            for (String[] entry : entries) {
                zip.putNextEntry(new ZipEntry(entry[0]));
                zip.write(entry[1].getBytes(StandardCharsets.UTF_8));
            }
        }

        // The reader wraps a ZipInputStream over the bytes just written and is closed by the try
        // block.
        try (XLSXReader reader = new XLSXReader(new ZipInputStream(new ByteArrayInputStream(bytes.toByteArray())))) {
            List<Sheet> sheets = reader.getSheets();
            assertEquals("People", sheets.get(0).getName());
            assertEquals("Sums", sheets.get(1).getName());
            // The second shared string is split into the runs "Ag" and "e" and is expected joined
            // as "Age". Arrays.asList is used because List.of rejects the null that the empty cell
            // yields.
            assertEquals(List.of(Arrays.asList("Name", "Age"), Arrays.asList("Tom & Jerry", new BigDecimal("12.5"), null)), values(sheets.get(0)));
            // The formula cell is expected to give its stored value 2, not the formula text.
            assertEquals(List.of(List.of(new BigDecimal("2"))), values(sheets.get(1)));
        }
    }

    @Test
    void readsADateTimeCellWithAFraction() throws Exception {
        // The two cells differ only in their style and in whether the value has a fraction. The
        // whole value is expected as the Integer 45000, while the fractional one stays a
        // BigDecimal.
        List<Sheet> sheets = read("xl/worksheets/sheet1.xml", String.format(SHEET, "<row><c s=\"37\"><v>45000</v></c><c s=\"38\"><v>45000.5</v></c></row>"));
        assertEquals(List.of(List.of(45000, new BigDecimal("45000.5"))), values(sheets.get(0)));
    }

    @Test
    void keepsCellsInTheirColumnsAndRowsPastEmptyOnes() throws Exception {
        // Row 1 skips column B, row 2 is absent, and row 3 has a cell only in column AB.
        List<Sheet> sheets = read("xl/worksheets/sheet1.xml", String.format(SHEET,
                "<row r=\"1\"><c r=\"A1\"><v>1</v></c><c r=\"C1\"><v>3</v></c></row><row r=\"3\"><c r=\"AB3\"><v>4</v></c></row>"));
        // AB is the 28th column, so 27 nulls come before its value.
        List<Object> third = new ArrayList<>(Collections.nCopies(27, null));
        third.add(new BigDecimal("4"));
        // The missing B1 comes back as null and the absent row 2 as an empty row.
        assertEquals(List.of(Arrays.asList(new BigDecimal("1"), null, new BigDecimal("3")), List.of(), third), values(sheets.get(0)));
    }

    @Test
    void namesTheSheetsThroughTheWorkbooksRelationships() throws Exception {
        // The sheetId values 3 and 1 do not match the file numbers. The names must therefore be
        // found through r:id in the rels file, whose targets are given both relative to xl/ and
        // absolute from the archive root.
        List<Sheet> sheets = read("xl/worksheets/sheet1.xml", String.format(SHEET, ""), "xl/worksheets/sheet2.xml", String.format(SHEET, ""),
                "xl/workbook.xml", "<workbook><sheets><sheet name=\"First\" sheetId=\"3\" r:id=\"rId1\"/><sheet name=\"Second\" sheetId=\"1\" r:id=\"rId2\"/></sheets></workbook>",
                "xl/_rels/workbook.xml.rels", "<Relationships><Relationship Id=\"rId1\" Target=\"worksheets/sheet1.xml\"/>"
                        + "<Relationship Id=\"rId2\" Target=\"/xl/worksheets/sheet2.xml\"/></Relationships>");
        assertEquals("First", sheets.get(0).getName());
        assertEquals("Second", sheets.get(1).getName());
    }

    /**
     * Arguments come in name and content pairs, so an odd count runs past the array end.
     */
    private static List<Sheet> read(String... namesAndContents) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < namesAndContents.length; i += 2) {
                zip.putNextEntry(new ZipEntry(namesAndContents[i]));
                zip.write(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        try (XLSXReader reader = new XLSXReader(new ZipInputStream(new ByteArrayInputStream(bytes.toByteArray())))) {
            // The sheets are used after the reader closes, so getSheets must have loaded their
            // rows already.
            return reader.getSheets();
        }
    }

    /**
     * Collects each row's cell values in column order, keeping nulls.
     */
    private static List<List<Object>> values(Sheet sheet) {
        List<List<Object>> rows = new ArrayList<>();
        for (Row row : sheet.getRows()) {
            List<Object> values = new ArrayList<>();
            row.getColumns().forEach(c -> values.add(c.getValue()));
            rows.add(values);
        }
        return rows;
    }
}
