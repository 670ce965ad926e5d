/*
 * Parses a proxy JDBC URL into a list of host:port entries plus cluster, vnode and mode settings.
 * The constructor strips the fixed prefix and splits off the query at the last '?'. It parses the
 * query before the sockets, so a missing cluster or vnode fails before any socket is read. The
 * parsed values stay in the instance fields behind the getters and setters, and the properties
 * passed in are kept as given.
 */
package com.huawei.ngcbs.dbmanproxydriver.common;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

public class ZCloudProxyConnectorInfo {

    private String cluster;

    private Integer vnode;

    private String mode;

    private String url;

    private Properties properties;

    /**
     * Query parameters keyed by name; a repeated name keeps its last value.
     */
    private Map<String,String> queryParamsMap = new HashMap<String,String>();

    /**
     * Entries of the form host:port, in the order they appear in the URL.
     */
    private List<String> socketList = new ArrayList<String>();

    public List<String> getSocketList() {
        return socketList;
    }

    public void setSocketList(List<String> socketList) {
        this.socketList = socketList;
    }

    public ZCloudProxyConnectorInfo(String url, Properties properties) throws SQLException {
        this.properties = properties;
        this.url = url;

        // Only the prefix's length is used: the first characters are dropped without being
        // compared to it.
        String urlStr = url.substring("jdbc:zcloudproxy@".length());
        int queryStrIdx = urlStr.lastIndexOf('?');
        String socketString = urlStr;
        // Without a '?' no query is parsed, so cluster, vnode and mode stay null and none of the
        // query checks runs.
        if(queryStrIdx >= 0)
        {
            parseQueryStr(urlStr.substring(queryStrIdx+1));
            socketString = urlStr.substring(0, queryStrIdx);
        }

        parseSocket(socketString);
    }

    private void parseSocket(final String socketString) throws SQLException {
        // Commas and semicolons both separate entries, and each entry is split on ':' and read two
        // tokens at a time. So "h1:1,h2:2" and "h1:1:h2:2" both yield h1:1 and h2:2. An odd count
        // such as "h1" runs out of tokens and is reported as the SQLException below.
        StringTokenizer socketSplitInfo = new StringTokenizer(socketString, ",;");
        int tokensCount = socketSplitInfo.countTokens();
        try {
            for (int index = 0; index < tokensCount; index++) {
                StringTokenizer ipPortSplitInfo = new StringTokenizer(socketSplitInfo.nextToken(), ":");
                int ipPortTokensCount = ipPortSplitInfo.countTokens();
                for(int j=0;j<ipPortTokensCount;j+=2) {
                    socketList.add( ipPortSplitInfo.nextToken() + ":" + ipPortSplitInfo.nextToken() );
                }
            }
        } catch (Exception e) {
            throw new SQLException("Url foramt error. " + e.getMessage() + " Url[" + url + "]");
        }
    }

    private void parseQueryStr(final String queryStr) throws SQLException {
        StringTokenizer querySplits = new StringTokenizer(queryStr,"&");
        while (querySplits.hasMoreTokens()) {
            String param = querySplits.nextToken();
            StringTokenizer paramSplit=new StringTokenizer(param,"=");
            // Only parts that split on '=' into exactly two tokens are kept, so "a", "a=" and
            // "a=b=c" are dropped without error.
            if( 2 == paramSplit.countTokens() )
            {
                queryParamsMap.put(paramSplit.nextToken(), paramSplit.nextToken() );
            }
        }
        pareseQueryParamsMap();
    }


    private void pareseQueryParamsMap() throws SQLException {
        if( queryParamsMap.get("cluster") == null )
            throw new SQLException("Url param cluster can not be null.");

        cluster = queryParamsMap.get("cluster");

        if( queryParamsMap.get("vnode") == null )
            throw new SQLException("Url param vnode can not be null.");

        // A non-numeric vnode throws NumberFormatException rather than SQLException.
        vnode = Integer.valueOf(queryParamsMap.get("vnode"));

        // Without a mode parameter, mode falls back to "native".
        if( queryParamsMap.get("mode") != null )
            mode = queryParamsMap.get("mode");
        else
            mode = "native";
    }

    /**
     * Replaces the span from the first "${" to the last "}" with the environment variable named
     * inside it. So "a/${X}/b" becomes "a/" + value of X + "/b", and an unset variable inserts the
     * text "null".
     */
    private static String getPropertyPath(final String path){
        if (!path.matches(".*\\$\\{.+\\}.*")){
            return path;
        }
        int startIndex = path.indexOf("${");
        int endIndex = path.lastIndexOf("}");
        String startPathPart = path.substring(0, startIndex);
        String endPathPart = path.substring(endIndex + 1);
        String value = path.substring(startIndex + 2, endIndex);
        return startPathPart + System.getenv(value) + endPathPart;
    }


    public String getCluster() {
        return cluster;
    }

    public void setCluster(String cluster) {
        this.cluster = cluster;
    }

    public Integer getVnode() {
        return vnode;
    }

    public void setVnode(Integer vnode) {
        this.vnode = vnode;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public Properties getProperties() {
        return properties;
    }

    public void setProperties(Properties properties) {
        this.properties = properties;
    }
}
