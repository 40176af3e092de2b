// Stand-in for the host server's API (the host program is not rebuilt here): only the members this project calls.
package wt.pds;

/**
 * A statement that the persistence manager can run.
 */
public interface StatementSpec {
}
