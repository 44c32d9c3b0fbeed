package quota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import net.jalriro.address.ServerType;
import org.junit.Test;

public class QuotaRulesTest {

  @Test
  public void adjustUsageClampsAtZeroAndOnlyTouchesItsServerType() {
    Quota q = Quota.forType((byte) 20);
    q.adjustUsage(100, ServerType.LIST);
    q.adjustUsage(40, ServerType.BLOB);
    q.adjustUsage(-250, ServerType.LIST);
    assertEquals(0, q.getListUsed());
    assertEquals(40, q.getBlobUsed());
    assertEquals(40, q.getFileSizes());
  }

  @Test
  public void forTypeRefusesUnknownCode() {
    try {
      Quota.forType((byte) 99);
      fail("unknown account type code accepted");
    } catch (RuntimeException e) {
      assertEquals("99", e.getMessage());
    }
  }
}
