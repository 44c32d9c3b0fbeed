/*
 * Charge with type id 1709 whose discount is always 25; it reuses the Charge encoding unchanged.
 */
package billing;

public final class FixedDiscountCharge extends Charge {


  @Override
  public final int discount() {
    return 25;
  }


  /*
  * Кодирование
   */
  @Override
  public final short getTypeId() { return 1709; }

}
