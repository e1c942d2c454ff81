<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:v2="urn:hl7-org:v2xml" exclude-result-prefixes="v2">
  <xsl:template match="/"><patient><xsl:value-of select="v2:ADT_A01/v2:PID/v2:PID.5/v2:XPN.1/v2:FN.1"/></patient></xsl:template>
</xsl:stylesheet>
