package dacp.union

import org.apache.arrow.flight.FlightStatusCode

/** A Union request failure that reaches the caller with its own Flight status code. */
class UnionFailure(val code: FlightStatusCode, message: String) extends RuntimeException(message)
