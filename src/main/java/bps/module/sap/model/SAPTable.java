/*
 * Holds the result of a table read as raw fixed-width text rows, together with each column's name,
 * offset and length. A cell is cut out of its row string by offset and length and then trimmed.
 * Column names map to indexes so cells can be fetched by name. Offsets and lengths start at zero,
 * so whoever fills the table must set them before cells hold anything; until then every cell reads
 * as "".
 */
package bps.module.sap.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SAPTable {

    private String tableName = "";
    private String[] fieldNames;
    private int[] fieldLenghts;
    private int[] fieldOffsets;
    private List dataRow = new ArrayList();
    /**
     * Column name to index; the constructors and addFieldName keep it in step with fieldNames,
     * while setFieldNames does not touch it.
     */
    private Map<String, Integer> columnNameMap = new HashMap<String, Integer>();

    /**
     * Appends a column unless the name is already present, in which case it returns before
     * anything changes. The length and offset arrays grow with a zero for the new column.
     */
    public void addFieldName(String fieldName) {
        int cnt = 1;
        if (fieldNames != null) {
            cnt = fieldNames.length + 1;
        }
        String[] tmp = new String[cnt];
        if (fieldNames != null) {
            for (int i = 0; i < fieldNames.length; i++) {
                tmp[i] = fieldNames[i];
                if (fieldName.equals(fieldNames[i])) {
                    return;
                }
            }
        }

        tmp[cnt - 1] = fieldName;
        fieldNames = tmp;
        fieldLenghts = Arrays.copyOf(fieldLenghts, cnt);
        fieldOffsets = Arrays.copyOf(fieldOffsets, cnt);
        columnNameMap.put(fieldName, cnt - 1);
    }

    public SAPTable(String tableName, String[] fieldNames) {
        this.tableName = tableName;
        this.fieldNames = fieldNames;
        fieldLenghts = new int[fieldNames.length];
        fieldOffsets = new int[fieldNames.length];

        for (int i = 0; i < fieldNames.length; i++) {
            String fieldName = fieldNames[i];
            columnNameMap.put(fieldName, i);
        }
    }

    public void clear() {
        dataRow.clear();
    }

    /**
     * String.split keeps inner empty entries but drops trailing ones, e.g. "A,,B," gives columns
     * "A", "", "B".
     */
    public SAPTable(String tableName, String fieldNames) {
        this(tableName, fieldNames.split(","));
    }


    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String[] getFieldNames() {
        return fieldNames;
    }

    public void setFieldNames(String[] fieldNames) {
        this.fieldNames = fieldNames;
    }

    public int[] getFieldLenghts() {
        return fieldLenghts;
    }

    public void setFieldLenghts(int[] fieldLenghts) {
        this.fieldLenghts = fieldLenghts;
    }

    public int[] getFieldOffsets() {
        return fieldOffsets;
    }

    public void setFieldOffsets(int[] fieldOffsets) {
        this.fieldOffsets = fieldOffsets;
    }

    public List getDataRow() {
        return dataRow;
    }

    public void setDataRow(List dataRow) {
        this.dataRow = dataRow;
    }

    public void deleteDataRow(int index) {
        this.dataRow.remove(index);
    }

    public void addDataRow(String row) {
        getDataRow().add(row);
    }

    /**
     * Rows are stored untyped and cast to String here, so a list set through setDataRow must hold
     * only Strings.
     */
    public String getRow(int rowNum) {
        return (String) getDataRow().get(rowNum);
    }

    public int getRowCount() {
        return getDataRow().size();
    }

    /**
     * Builds one array per stored row, holding trimmed cell strings in fieldNames order.
     */
    public List<Object[]> getRows() {
        List<Object[]> result = new ArrayList<Object[]>();

        int totalColumns = fieldNames.length;

        for(int i = 0; i < getRowCount(); ++i) {
            Object[] row = new Object[totalColumns];
            for(int j = 0; j < totalColumns; ++j) {
                row[j] = getCellValue(i, j);
            }
            result.add(row);
        }

        return result;
    }

    /**
     * Example: with offset 3 and length 5, row "ABCDEFGHIJ" gives substring(3,8) = "DEFGH", the
     * shorter row "ABCDE" is cut off at its end and gives "DE", and an offset past the last
     * character, as for "ABC", gives "".
     */
    public String getCellValue(String row, int colNum) {
        int endIdx = fieldOffsets[colNum] + fieldLenghts[colNum];
        endIdx = Math.min(row.length(), endIdx);
        if (fieldOffsets[colNum] > (row.length() - 1)) {
            return "";
        }
        return row.substring(fieldOffsets[colNum], endIdx).trim();
    }

    public String getCellValue(int rowNum, int colNum) {
        return getCellValue(getRow(rowNum), colNum);
    }

    public String getCellValue(int rowNum, String colName) {
        // An unknown column name maps to null, and unboxing it throws a NullPointerException.
        return getCellValue(rowNum, columnNameMap.get(colName));
    }

    public String getCellValue(String row, String colName) {
        return getCellValue(row, columnNameMap.get(colName));
    }

    /**
     * Sums the column lengths, e.g. lengths 3, 10 and 4 give 17, the full row width when columns
     * lie side by side.
     */
    public int getFieldLengths() {
        int res = 0;
        for (int i = 0; i < fieldLenghts.length; i++) {
            res = res + fieldLenghts[i];
        }
        return res;
    }

}
