/*
 * Builds empty Jackson object nodes from the shared Data mapper.
 */
package xstream.util

import com.fasterxml.jackson.databind.node.ObjectNode

object Json:
  def obj(): ObjectNode = xstream.data.Data.mapper.createObjectNode()
