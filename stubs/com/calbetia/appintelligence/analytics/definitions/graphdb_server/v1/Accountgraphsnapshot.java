// Stand-in for the analytics library's event definition (outside code that no registry serves).
package com.calbetia.appintelligence.analytics.definitions.graphdb_server.v1;

/** One account's graph figures. */
public class Accountgraphsnapshot {
    public long value;
    public long numEdges;
    public long numVerticies;
    public Long accountId;
    public String accountResourceId;
    public Long timestampUnix;
    public long minCardinality;
    public long maxCardinality;
    public long meanCardinality;
    public long medianCardinality;
    public double stdCardinality;
    public long minPropertyNum;
    public long maxPropertyNum;
    public long meanPropertyNum;
    public long medianPropertyNum;
    public double stdPropertyNum;

    public void setValue(long value) { this.value = value; }
    public void setDimensionNumEdges(long n) { this.numEdges = n; }
    public void setDimensionNumVerticies(long n) { this.numVerticies = n; }
    public void setDimensionAccountId(Long id) { this.accountId = id; }
    public void setDimensionAccountResourceId(String id) { this.accountResourceId = id; }
    public void setDimensionTimestampUnix(Long t) { this.timestampUnix = t; }
    public void setDimensionMinCardinality(long n) { this.minCardinality = n; }
    public void setDimensionMaxCardinality(long n) { this.maxCardinality = n; }
    public void setDimensionMeanCardinality(long n) { this.meanCardinality = n; }
    public void setDimensionMedianCardinality(long n) { this.medianCardinality = n; }
    public void setDimensionStdCardinality(double d) { this.stdCardinality = d; }
    public void setDimensionMinPropertyNum(long n) { this.minPropertyNum = n; }
    public void setDimensionMaxPropertyNum(long n) { this.maxPropertyNum = n; }
    public void setDimensionMeanPropertyNum(long n) { this.meanPropertyNum = n; }
    public void setDimensionMedianPropertyNum(long n) { this.medianPropertyNum = n; }
    public void setDimensionStdPropertyNum(double d) { this.stdPropertyNum = d; }

    @Override
    public String toString() {
        return String.format("account %s (%s) at %d: %d vertices, %d edges, cardinality %d..%d mean %d median %d sd %.2f,"
            + " properties %d..%d mean %d median %d sd %.2f", accountResourceId, accountId, timestampUnix, numVerticies,
            numEdges, minCardinality, maxCardinality, meanCardinality, medianCardinality, stdCardinality,
            minPropertyNum, maxPropertyNum, meanPropertyNum, medianPropertyNum, stdPropertyNum);
    }
}
