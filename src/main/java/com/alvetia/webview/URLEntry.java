package com.alvetia.webview;

import java.util.StringTokenizer;

/**
 * Holds a URL and an optional display name. The name is an empty string, never null, when absent,
 * and the stored form is "url|name".
 */
public class URLEntry {

    private String url;
    private String name;

    public URLEntry(String value){
        SetValue(value);
    }

    public String getUrl() {
        return url;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * getValue gives the stored form that SetValue can read back.
     */
    public String getValue(){
        if (name.equals("")){
            return url;
        } else {
            return url + "|" + name;
        }
    }

    @Override
    public String toString(){
        if (name.equals("")){
            return url;
        } else {
            return name;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        URLEntry urlEntry = (URLEntry) o;
        return url.equals(urlEntry.url) &&
                name.equals(urlEntry.name);
    }

    @Override
    public int hashCode() {
        return 31 * url.hashCode() + name.hashCode();
    }

    /**
     * The url ends at the first "|" and the name is all that follows it, so "a|b|c" gives url "a" and
     * name "b|c". A leading "|" or an input of just "|" makes nextToken throw.
     */
    public void SetValue(String value){
        if (value.contains("|")){
            StringTokenizer st = new StringTokenizer(value, "|");
            this.url = st.nextToken();
            this.name = st.nextToken("").substring(1);
        } else {
            this.url = value;
            this.name = "";
        }
    }

}
