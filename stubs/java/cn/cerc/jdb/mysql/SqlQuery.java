/*
 * Stand-in for the DataSet library (cn.cerc.jdb), which no registry serves: OmniUtils only names
 * this class as its logger's category.
 */
package cn.cerc.jdb.mysql;

public class SqlQuery {
}
