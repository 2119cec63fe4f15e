package app.fuel.services

import app.fuel.model.GroceryLine

/**
 * Ordina le righe della spesa per nome.
 */
class GroceryLineNameComparator : Comparator<GroceryLine> {
  /**
   * Compares names by natural String order, which is case-sensitive, so uppercase initials sort
   * before lowercase ones.
   */
  override fun compare(left: GroceryLine, right: GroceryLine): Int {
    return compareValues(left.name, right.name)
  }
}
