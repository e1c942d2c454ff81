<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns="urn:hl7-org:v2xml">
  <xsl:template match="/patient">
    <ADT_A01><MSH><MSH.1>|</MSH.1><MSH.2>^~\&amp;</MSH.2><MSH.9><MSG.1>ADT</MSG.1><MSG.2>A01</MSG.2></MSH.9>
      <MSH.10><xsl:value-of select="@msg"/></MSH.10><MSH.12><VID.1>2.5</VID.1></MSH.12></MSH>
      <PID><PID.5><XPN.1><FN.1><xsl:value-of select="."/></FN.1></XPN.1></PID.5></PID></ADT_A01>
  </xsl:template>
</xsl:stylesheet>
