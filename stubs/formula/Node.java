// Stand-in for the formula library that CalculationUtil called by obfuscated names (o.a.a.a.*); the library
// could not be identified. A parsed formula is a tree of nodes evaluated over BigDecimal variables.
package formula;

import java.math.BigDecimal;
import java.util.Map;

public interface Node {
    BigDecimal evaluate(Map<String, BigDecimal> variables);
}
