package net.evrabex.artemis;

/********************************************************************************************
 * CImageFileInfo
 * Description : Dimensions and bits per pixel of an image file
 ********************************************************************************************/
class CImageFileInfo
{
	/**
	 * Fields are filled in by the caller; none are checked or given defaults here beyond zero.
	 */
	int	m_Height;
	int	m_Width;
	int	m_Bpp;
}
