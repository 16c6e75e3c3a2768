// Stand-in for the OAID callback of an OAID library that no registry here serves.
package h3;

public interface e_2 {
  /** The OAID. */
  void a(String result);

  /** The request failed. */
  void b(Exception error);
}
