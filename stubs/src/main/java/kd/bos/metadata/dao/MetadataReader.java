/* Stand-in for the host platform class kd.bos.metadata.dao.MetadataReader: finds metadata ids by number. */
package kd.bos.metadata.dao;

public class MetadataReader {
    public String loadIdByNumber(String number, MetaCategory category) {
        return MetadataDao.getIdByNumber(number, category);
    }
}
