/*
 * Lists the two trial kinds that TrialRegistry maps to catalogs.
 */
package trial2;

public enum TrialType {
  LSL_GOOGLE,
  FACEBOOK
}
